/*
 * Describes report columns and pads text to fit them. A column has a label, a width and a
 * justification, and it is built one of two ways: from a three-letter option code looked up in two
 * matching tables, or from a label the caller supplies. The justPr overloads all end in the
 * four-argument version, which pads or truncates a string to a width and either prints it to
 * standard output or collects it in a buffer.
 */
package oracle.ias.opmn.argus;

public class ArgusColumn
{
   int index;
   int length;
   int just;
   String label;

   /**
    * The index must be a valid position in labels, because the label is read from that table.
    */
   private ArgusColumn(int i, int len, char j)
   {
      this.index = i;
      this.length = len;
      setJust(j);
      this.label = labels[i];
   }

   ArgusColumn(String lab, int len, char j)
   {
      // An index of -1 marks a column whose label did not come from the tables.
      this.index = -1;
      this.length = len;
      setJust(j);
      this.label = lab;
   }

   /**
    * Searches opts in order, so the matching position becomes both the index and the label
    * position. The width starts at 0, so justPr outputs nothing for this column until setLen is
    * called.
    */
   public static ArgusColumn getStat(String opt)
   {
      for (int i=0; i<opts.length; i++)
         if (opt.equals(opts[i]))
            return new ArgusColumn(i, 0, 'L');

      throw new IllegalArgumentException("Bad option argument (col type): \"" + opt + "\"");
   }

   public String getLabel()
   {
      return (label);
   }

   public void setLen(int len)
   {
      this.length = len;
   }

   /**
    * Returns 0 on success. For an unknown character it returns -1 and leaves just unchanged; in
    * the constructors that unchanged value is 0, which justPr treats as centred.
    */
   public int setJust(char j)
   {
      if (j == 'L') just = JUSTL;
      else if (j == 'R') just = JUSTR;
      else if (j == 'C') just = JUSTC;
      else
      {
         System.err.println("Bad option argument (justification specifier): \"" + j + "\"");
         return (-1);
      }
      return (0);
   }

   /**
    * Must stay parallel to opts: position i in each table matches the ST_ constant with value i.
    */
   private static String labels[] = {
      "ias-cluster",    // 0
      "ias-instance",   // 1
      "pid",            // 2
      "uid",            // 3
      "ports",          // 4
      "type",           // 5
      "index",          // 6
      "ias-component",  // 7
      "process-type",   // 8
      "process-set",    // 9
      "status",         // 10
      "starttime",      // 11
      "uptime",         // 12
      "cputime",        // 13
      "memused",        // 14
      "privmem",        // 15
      "shrdmem",        // 16
      "heapsize"        // 17
   };

   private static String opts[] = {
      "clu",  // 0
      "ins",  // 1
      "pid",  // 2
      "uid",  // 3
      "por",  // 4
      "typ",  // 5
      "idx",  // 6
      "cmp",  // 7
      "prt",  // 8
      "prs",  // 9
      "sta",  // 10
      "stm",  // 11
      "utm",  // 12
      "cpu",  // 13
      "mem",  // 14
      "pme",  // 15
      "sme",  // 16
      "hpz"   // 17
   };

   public static final int ST_CLU = 0;
   public static final int ST_INS = 1;
   public static final int ST_PID = 2;
   public static final int ST_UID = 3;
   public static final int ST_POR = 4;
   public static final int ST_TYP = 5;
   public static final int ST_IDX = 6;
   public static final int ST_CMP = 7;
   public static final int ST_PRT = 8;
   public static final int ST_PRS = 9;
   public static final int ST_STA = 10;
   public static final int ST_STM = 11;
   public static final int ST_UTM = 12;
   public static final int ST_CPU = 13;
   public static final int ST_MEM = 14;
   public static final int ST_PME = 15;
   public static final int ST_SME = 16;
   public static final int ST_HPZ = 17;

   private static final int JUSTR = 1;
   private static final int JUSTL = 2;
   private static final int JUSTC = 3;

   public static StringBuffer justPr(String what)
   {
      return (justPr(what, what.length(), JUSTL, true));
   }

   public static StringBuffer justPr(String what, ArgusColumn col)
   {
      return (justPr(what, col.length, col.just, true));
   }

   public static StringBuffer justPr(String what, boolean print)
   {
      return (justPr(what, what.length(), JUSTL, print));
   }

   public static StringBuffer justPr(String what, int size, int just)
   {
      return (justPr(what, size, just, true));
   }

   /**
    * Returns null when print is true; a buffer is returned only when print is false.
    */
   public static StringBuffer justPr(String what, int size, int just,
                                     boolean print)
   {
      StringBuffer run = null;
      int before = 0, after = 0;

      if (what == null)
         what = "";

      if (size == 0)
         return (new StringBuffer());

      int len = what.length();

      if (just == JUSTR)
         before = size - len;
      else if (just == JUSTL)
         after = size - len;
      else {
         // For size 7 and a two-character string, this gives before 2 and after ceil(2.5) = 3.
         before = (size - len) / 2;
         after = (int)Math.ceil((size - len) / 2.0);
      }

      if (!print)
         run = new StringBuffer();

      // When the text is longer than size, before and after are negative and neither padding loop
      // runs.
      while (before--> 0)
      {
         if (print)
            System.out.print(" ");
         else
            run.append(" ");
      }

      // Keeps size - 1 characters and marks the cut: "process" at width 5 becomes "proc~".
      if (len > size)
         what = what.substring(0, size - 1) + "~";

      if (print)
         System.out.print(what);
      else
         run.append(what);

      while (after--> 0)
      {
         if (print)
            System.out.print(" ");
         else
            run.append(" ");
      }

      return (run);
   }
}
