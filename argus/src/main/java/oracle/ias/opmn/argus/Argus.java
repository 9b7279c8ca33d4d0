/*
 * Implements a command-line status tool: main parses options into static settings, then either
 * prints the OPMN request host and port or queries process data through OpmnQuery and prints it as
 * text columns. The static fields are shared state that argument parsing writes and every printing
 * method reads, so parsing has to finish before any output starts. printDump repeats the query
 * count times, can filter by component name, and hands each process list either to printList for
 * one row per process or to printApps for per-instance, per-type application tables. buildColumns
 * turns the format string into ArgusColumn objects, and all text goes out through
 * ArgusColumn.justPr. Exit code 0 means success, 1 a usage problem and 2 a query or connection
 * failure.
 */
package oracle.ias.opmn.argus;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.ias.opmn.optic.IasApplication;
import oracle.ias.opmn.optic.OpmnConn;
import oracle.ias.opmn.optic.OpmnHostPort;
import oracle.ias.opmn.optic.OpmnPhone;
import oracle.ias.opmn.optic.OpmnProcess;
import oracle.ias.opmn.optic.OpmnQuery;
import oracle.ias.opmn.optic.OpticBadRequestException;
import oracle.ias.opmn.optic.OpticException;

public class Argus {

  /**
   * Printed between fields of a row and used by constructLabelList between header labels. The bar
   * in constructBar always puts "-+-" between columns, which lines up with this default of three
   * characters.
   */
  private static String fieldSep       = " | ";
  /**
   * Printed between records and around titles. When it is still "\n", printList and printApps add
   * two extra newlines after the last record.
   */
  private static String recSep         = "\n";
  private static boolean showHeader        = true;
  /**
   * Replaced by "-fmt" or "-l" in main and parsed by buildColumns once per printList call; the
   * starting value equals DEFAULT_FMT.
   */
  private static String fmtString      = "%cmp32%prt18%pid7R%sta8";
  private static boolean showApplicationStatus = false;
  private static boolean showRequestPort       = false;
  private static final String DEFAULT_FMT      = "%cmp32%prt18%pid7R%sta8";
  private static final String DEFAULT_LONG_FMT = "%cmp32%prt18%pid7R%sta8%uid10R%mem8R%utm9R%por";
  private static final String DEFAULT_FSEP = " | ";
  private static final String DEFAULT_RSEP = "\n";
  /**
   * Process exit codes passed to System.exit: success, bad command line, and failure while
   * querying or connecting.
   */
  private static final int ARGUS_SUCCESS   = 0;
  private static final int ARGUS_USAGE     = 1;
  private static final int ARGUS_ERROR     = 2;
  private static final String FMT_LONG_ERR = 
                   "Option \"-fmt <fmtlist>\" and \"-l\" are mutually exclusive.";
  private static final String REFER_USAGE  = 
                    "Please do \"opmnctl usage status\" for detailed usage.";
  /**
   * Static so that printApps can also see it: with "-l" it adds each application's list values as
   * extra comma-joined columns.
   */
  private static boolean longSet = false;

  /**
   * Set by either "ias-component=" or "oc4j-group=", with the last one given winning; when
   * non-null, printDump keeps only processes whose component name equals it exactly.
   */
  private static String  grpName         = null;
  /**
   * Accepted scope words after '@'; "instance" may also be followed by ":" and names.
   */
  private final static String  SCOPE_INSTANCE = "instance";
  private final static String  SCOPE_CLUSTER  = "cluster";

  //  column labels for the application status output
  private final static String COL_LABEL_PID   = "pid";
  /**
   * These labels are also the infoMap keys in printApps, and that method moves their columns to
   * the first three positions.
   */
  private final static String COL_LABEL_NAME  = "name";
  private final static String COL_LABEL_STATE = "state";

  /**
   * Parses options up to the first argument that is not an option, treats exactly two remaining
   * arguments as host and port, and otherwise relies on the oracle.ons.oraclehome system property.
   * It then prints output and always ends through System.exit with one of the three exit codes.
   */
  public static void main(String[] args) {
    String scopeString   = null;
    String host          = null;
    int port             = 0;
    boolean fmtSet       = false;
    int interval         = 5;
    int count            = 1;
    String oraHome       = System.getProperty("oracle.ons.oraclehome");
    boolean usageOk      = true;
    int numberOfArgs     = args.length;
    int i = 0;

    // After this loop, i is the index of the first non-option argument, or args.length if every
    // argument was an option.
    for (i=0; i<numberOfArgs; i++) {

      String argi = args[i];

      // Filter arguments do not start with '-' or '@', so they need their own checks here; without
      // them they would be taken as the host.
      if (argi.charAt(0) != '-' && argi.charAt(0) != '@' &&
          !argi.startsWith("ias-component=") &&
          !argi.startsWith("oc4j-group=")) {
          break; /* Start of <host> <port> args */
      }

      // A scope argument is accepted once. A second one is a usage error that names both values.
      if (argi.charAt(0) == '@') {
          if (scopeString != null) {
              System.out.println("Error: Received two scope arguments: " +
                                  argi  + " & @" + scopeString);
              System.out.println("Please specify only one valid scope argument.");
              usageOk = false;
              break;
          }
          scopeString = argi.substring(1);
          if (!scopeString.equals(SCOPE_INSTANCE) &&
              !scopeString.equals(SCOPE_CLUSTER)) {
              boolean scopeOk = false;
              String s = scopeString;
              int colon;
              // The length test needs more than "instance:" (9 characters). For example,
              // "@instance:inst1" gives "instance:inst1", which has length 14, a colon at 8 and
              // the prefix "instance", so it is accepted; "@instance:" alone has length 9 and is
              // rejected.
              if (s.length() > (SCOPE_INSTANCE.length()+1)) {
                  colon = s.indexOf(":");
                  if (colon != -1 &&
                          s.substring(0, colon).equals(SCOPE_INSTANCE)) {
                      scopeOk = true;
                  }
              }
              if (!scopeOk) {
                  System.out.println("Error: Invalid scope value - " +
                                      argi);
                  usageOk = false;
                  break;
              }
          }

      } else if (argi.equals("-fmt")) {
          // "-fmt" and "-l" exclude each other in either order: this flag is set by an earlier
          // "-l", and fmtSet is checked when "-l" comes later.
          if (longSet) {
              System.err.println(FMT_LONG_ERR);
              System.out.println(REFER_USAGE);
              usageOk = false;
              break;
          }
          if (i+1>=numberOfArgs) {
              usageOk = false;
              break;
          }
          // The pre-increment uses up the value argument so that the loop does not read it as an
          // option.
          fmtString = args[++i];
          fmtSet = true;

      } else if (argi.equals("-app")) {
          showApplicationStatus = true;

      } else if (argi.equals("-port")) {
          showRequestPort = true;
      } else if (argi.equals("-c")) {
          if (i+1>=numberOfArgs) {
              usageOk = false;
              break;
          }
          try {
              // A value that is missing or not numeric ends parsing with the usage code. Negative
              // or zero counts are accepted, and printDump then runs no queries.
              count = Integer.parseInt(args[++i]);
          } catch (NumberFormatException nfe) {
              usageOk = false;
              break;
          }

      } else if (argi.equals("-i")) {
          if (i+1>=numberOfArgs) {
              usageOk = false;
              break;
          }
          try {
              interval = Integer.parseInt(args[++i]);
          } catch (NumberFormatException nfe) {
              usageOk = false;
              break;
          }

      } else if (argi.equals("-l")) {
          if (fmtSet) {
              System.err.println(FMT_LONG_ERR);
              System.out.println(REFER_USAGE);
              usageOk = false;
              break;
          }
          fmtString = DEFAULT_LONG_FMT;
          longSet = true;

      } else if (argi.equals("-fsep")) {
          if (i+1>=numberOfArgs) {
              usageOk = false;
              break;
          }
          fieldSep = args[++i];

      } else if (argi.equals("-rsep")) {
          if (i+1>=numberOfArgs) {
              usageOk = false;
              break;
          }
          recSep = args[++i];

      } else if (argi.equals("-noheaders")) {
          showHeader = false;

      } else if (argi.startsWith("ias-component=")) {
          if (i >= numberOfArgs) {
              usageOk=false;
              break;
          }
          grpName = argi.substring(14);

      } else if (argi.startsWith("oc4j-group=")) {
          if (i >= numberOfArgs) {
              usageOk=false;
              break;
          }
          grpName = argi.substring(11);

      } else if (argi.equals("-help")) {
          // Help prints the usage text to stderr and still exits with the success code.
          usage();
          System.exit(ARGUS_SUCCESS);

      } else {
          usageOk = false;
          break;

      }
    }

    // Every parse error above breaks out of the loop with usageOk false, so exactly one usage
    // message is printed before exiting.
    if (!usageOk) {
        usage();
        System.exit(ARGUS_USAGE);
    }

    // Only exactly two leftover arguments count as host and port. Any other count leaves host null
    // and port 0 and needs the oracle home property, so extra arguments are ignored when it is
    // set.
    if (i+2 == args.length) {
        /* Host and then port number are specified ... */
        host = args[i];
        try {
          port = Integer.parseInt(args[i+1]);
        } catch (Exception e) {
          System.err.println("Possible reason: port number is not valid.");
          System.err.println("  Usage: opmnctl [<scope>] status [<options>] [host port]");
          System.exit(ARGUS_USAGE);
        }
    } else if (oraHome == null) {
        System.err.println("Error: must supply host and port, " +
                           "or -Doracle.ons.oraclehome");
        usage();
        System.exit(ARGUS_USAGE);
    } 


    try {
      // The port report reads the local instance from oraHome alone; host, port, scope, count and
      // format options have no effect on it.
      if(showRequestPort) {
        printRequestPort(oraHome);
      }
      else {
        printDump(host, port, oraHome, scopeString, count, interval);
      }
    } catch (OpticBadRequestException optex) {
        System.err.println(optex.getMessage());
        // A bad request with a scope given adds a hint that the scope string may be the cause.
        if (scopeString != null) {
          System.err.println("Possible reason: scope \"" 
                           + scopeString 
                           + "\" may not be valid.\n");
        }
        System.exit(ARGUS_ERROR);
    } catch (OpticException opex) {
        // A connection refusal is found through the wrapped base exception and gets a friendlier
        // message that includes host and port when they were given on the command line.
        Exception opexCause = opex.getBaseException();
        if (opexCause != null &&
            opexCause instanceof ConnectException) {
            if (host != null) {
                System.err.println("Unable to connect to opmn on host \"" 
                               + host 
                               + "\", and port \"" 
                               + port 
                               + "\".\n" 
                               + "Opmn may not be up or wrong host and port " 
                               + "specified.");

            } else {
                System.err.println("Unable to connect to opmn.\n" 
                               + "Opmn may not be up.");
            }
        } else {
            System.err.println(opex.getMessage());
        }
        System.exit(ARGUS_ERROR);
    } catch (Exception e) {
        /* Catch-all for any other problems */
        e.printStackTrace();
        System.exit(ARGUS_ERROR);
    }
    System.exit(ARGUS_SUCCESS);
  }

  /**
   * Looks up the request endpoint from the oracle home and prints it as "host:port" followed by a
   * newline.
   */
  private static void printRequestPort(String oraHome) 
                      throws OpticException {
    OpmnPhone phone = new OpmnPhone(OpmnHostPort.REQUEST, oraHome);
    String host = phone.getHost();
    int port    = phone.getPort();
    ArgusColumn.justPr(host + ":" + port);
    ArgusColumn.justPr("\n");

  }

  private static void printDump(String host, int port, String oraHome, 
                   String scopeString, 
                   int count, int interval) throws OpticException {
    List pList           = null;
    String query         = null;
    OpmnQuery opmnQuery  = null;
    // The query string is built once and reused in every iteration, so each repetition asks for
    // the same scope.
    query = OpmnQuery.buildDmsQuery(scopeString, null, null);
    opmnQuery = new OpmnQuery(host, port, OpmnHostPort.REQUEST, oraHome, true);

    // Each pass fetches a fresh process list, so a count above one shows status changing over
    // time.
    for (int i = 0; i < count; i++) {
      pList = opmnQuery.getProc(query);
      if (grpName != null) {
        pList = filterList(pList, grpName);
      }

      if (showApplicationStatus) {
        printApps(pList);
      } else {
        printList(pList);
      }
      // The sleep happens only between passes, not after the last one. For example, -c 3 -i 5 runs
      // three queries with two 5-second pauses.
      if ((i+1)<count) {
        try {
          Thread.sleep(interval * 1000);
        } catch (Exception e) {
        }
      }
     }
  }

  /**
   * Returns a new list holding the processes whose component name equals gn, keeping their order.
   * The input list is not changed.
   */
  private static List filterList(List pList, String gn) {
      int listSize = pList.size();
      List gList = new ArrayList();

      // On empty input this message is printed, and printList then prints its own "No processes
      // running..." for the empty result as well.
      if (listSize == 0) {
          System.out.println("No processes in this group running...");
          return gList;
      }

      for (int i = 0; i < listSize; i++) {
          OpmnProcess proc = (OpmnProcess)pList.get(i);
          if (proc.getIasComponentName().equals(gn)) {
                  gList.add(proc);
          }
      }

      return gList;
  } 

  /***************************************************************************
   * Print list (-app option)
   *
   **************************************************************************/
  private static void printApps(List pList) {
    // Builds a map from instance name to a map from process type to all application objects of
    // those processes, then prints one table per instance and type. HashMap fixes no iteration
    // order, so instances and types can appear in any order.
    String lastInstance = null;
    int listSize     = pList.size();

    Map appsByInstance = new HashMap();
    for (int i = 0; i < listSize; i++) {
        OpmnProcess proc = (OpmnProcess)pList.get(i);
        List apps        = proc.getAppList();
        Map appsByType;
        List appsList;
        // Processes without applications add nothing, so an instance whose processes have no
        // applications gets no header.
        if (apps.size() > 0) {
            String nextInstance = proc.getIasInstanceName();
            // Only a process whose instance equals the last grouped instance reuses its map.
            // Otherwise a fresh type map is created and stored under the new instance name.
            if (lastInstance != null && 
                    lastInstance.equals(nextInstance)) {
                appsByType = (Map)appsByInstance.get(lastInstance);
            } else {
                lastInstance = nextInstance;
                appsByType = new HashMap();
                appsByInstance.put(lastInstance, appsByType);
            }

            String processType = proc.getType();
            if (appsByType.containsKey(processType)) {
                appsList = (List)appsByType.get(processType);
            } else {
                appsList = new ArrayList();
                appsByType.put(processType, appsList);
            }
            // Applications from several processes of the same type are merged into one table; each
            // row still shows its own parent process pid.
            appsList.addAll(apps);
        }
    }


    Iterator outerEntryItr = appsByInstance.entrySet().iterator();
    while (outerEntryItr.hasNext()) {
        Map.Entry outerEntry = (Map.Entry)outerEntryItr.next();
        String insName = (String)outerEntry.getKey();
        Map innerMap = (Map)outerEntry.getValue();
        printInsHdr(insName);
        Iterator innerEntryItr = innerMap.entrySet().iterator();
        while (innerEntryItr.hasNext()) {
            Map.Entry innerEntry = (Map.Entry)innerEntryItr.next();
            String type = (String)innerEntry.getKey();
            List apps = (List)innerEntry.getValue();

            Map infoMap = new HashMap();
            // Each column is a String array with one slot per application, so row j of every
            // column belongs to the same application, and missing values stay null.
            int lastIndx = apps.size();

            infoMap.put(COL_LABEL_PID, new String[lastIndx]);
            infoMap.put(COL_LABEL_NAME, new String[lastIndx]);
            infoMap.put(COL_LABEL_STATE, new String[lastIndx]);

            Map.Entry[] entries = null;
            for (int j=0; j<lastIndx; j++) {
                IasApplication app = (IasApplication)apps.get(j);
                ((String[])infoMap.get(COL_LABEL_PID))[j] = 
                            ((OpmnProcess)app.getParent()).getPid();
                ((String[])infoMap.get(COL_LABEL_NAME))[j] = app.getName();
                ((String[])infoMap.get(COL_LABEL_STATE))[j] = app.getState();
                // Every attribute key becomes a column, created the first time any application has
                // it. A key that already names a column, such as one of the three labels, writes
                // into that column's slot.
                Iterator appAttrsItr = app.getAttributes().entrySet().iterator();
                while (appAttrsItr.hasNext()) {
                    Map.Entry attrEntry = (Map.Entry)appAttrsItr.next();
                     String key = (String)attrEntry.getKey();
                     String value = (String)attrEntry.getValue();
                     String[] j_appAttrs;
                     j_appAttrs = (String[])infoMap.get(key);
                     if (j_appAttrs == null) {
                         j_appAttrs = new String[lastIndx];
                         infoMap.put(key, j_appAttrs);
                     }
                     j_appAttrs[j] = value;
                }
                // List values show only in long mode. They are joined with commas, for example
                // {"a","b"} becomes "a,b", and an empty array becomes "".
                if (longSet) {
                    Iterator appListsItr = app.getLists().entrySet().iterator();
                    while (appListsItr.hasNext()) {
                        Map.Entry arrEntry = (Map.Entry)appListsItr.next();
                        String key = (String)arrEntry.getKey();
                        String[] value = (String[])arrEntry.getValue();
                        String[] j_appLists;
                        j_appLists = (String[])infoMap.get(key);
                        if (j_appLists == null) {
                            j_appLists = new String[lastIndx];
                            infoMap.put(key, j_appLists);
                        }
                        StringBuffer sb = null;
                        for (int n=0; n<value.length; n++) {
                             if (sb == null) {
                                 sb = new StringBuffer(value[n]);
                             } else {
                                 sb.append(',');
                                 sb.append(value[n]);
                             }
                        }
                        if (sb == null) {
                            j_appLists[j] = "";
                        } else {
                            j_appLists[j] = sb.toString();
                        }
                    }
                }
            }
            // infoMap always holds the pid, name and state keys, so entries has at least three
            // elements and indexes 0 to 2 below are valid.
            entries = (Map.Entry[])infoMap.entrySet().
                                   toArray(new Map.Entry[0]);

            // move the pid, name and state columns to the front; the entry swapped in at k is
            // examined again
            for (int k=0; k<entries.length; k++) {
                // Example: [state, x, pid, name]. At k=0 state swaps with index 2, giving [pid, x,
                // state, name], and k is rewound; pid is then already at 0, x stays, state stays,
                // and at k=3 name swaps with index 1, giving [pid, name, state, x].
                String j_key = (String)entries[k].getKey();
                if (j_key.equals(COL_LABEL_PID)) {
                    Map.Entry tmp = entries[0];
                    entries[0] = entries[k];
                    entries[k] = tmp;
                    if (k != 0) k--;
                } else if (j_key.equals(COL_LABEL_NAME)) {
                    Map.Entry tmp = entries[1];
                    entries[1] = entries[k];
                    entries[k] = tmp;
                    if (k != 1) k--;
                } else if (j_key.equals(COL_LABEL_STATE)) {
                    Map.Entry tmp = entries[2];
                    entries[2] = entries[k];
                    entries[k] = tmp;
                    if (k != 2) k--;
                }
            }

            List apps_columns = new ArrayList(entries.length);
            for (int k=0; k<entries.length; k++) {
                String j_key = (String)entries[k].getKey();
                String[] j_value = (String[])entries[k].getValue();
                // A column is as wide as its key or its longest non-null value. For example, key
                // "name" with values "app1" and "myApplication" gives width 13, left-justified.
                int j_entryLength = j_key.length();
                for (int l=0; l<j_value.length; l++) {
                    if (j_value[l] != null &&
                        j_value[l].length() > j_entryLength) {
                        j_entryLength = j_value[l].length(); 
                    }
                } 
                ArgusColumn column = new ArgusColumn(j_key, j_entryLength, 'L');
                apps_columns.add(column);
            }

            /* Print header information */
            if (showHeader) {
                // The header is built from the same column list used for the rows, so bar, labels
                // and values line up.
                String appHdr = constructBar(apps_columns);
                String appTypeString  = constructLabelList(apps_columns);
                printHeader("application type: " + type,
                            appHdr, 
                            appTypeString);
            }
            /* Print application information */
            int numApps = apps.size();
            // Values are printed column by column in entries order, which is the order the widths
            // in apps_columns were computed in; the two must stay the same.
            for (int j=0; j<numApps; j++) { 
                ArgusColumn argusColumn = null;
                for (int k=0; k<entries.length; k++) { 
                    if (k != 0) {
                        ArgusColumn.justPr(fieldSep);
                    }
                    String[] value = (String[])entries[k].getValue();
                    argusColumn = (ArgusColumn)apps_columns.get(k);
                    ArgusColumn.justPr(value[j], argusColumn);
                }
                // The record separator goes only between rows, so the last row of a table ends
                // without one.
                if ((j+1) < numApps) {
                    ArgusColumn.justPr(recSep);
                }
            }
        }
    }

    // With the default separator the extra newlines leave a blank line after the output; a custom
    // separator gets nothing extra.
    if (recSep.equals("\n")) {
        ArgusColumn.justPr("\n");
        ArgusColumn.justPr("\n");
    }
  }


 /***************************************************************************
  * Print list
  *
  **************************************************************************/
  private static void printList(List pList) {
    // Prints one row per process and repeats the header whenever the cluster or instance changes
    // from the previous process, so grouping depends on the list's order.
    String  lastCluster  = null;
    String  lastInstance = null;
    boolean nl           = true;
    List columns         = null;
    String appTypeString  = null;
    String appHdr         = null;
    OpmnProcess proc      = null;
    String clusterName   = null;
    String instanceName  = null;

    // The format is parsed again on every call, so a bad format string ends the program during the
    // first printing pass rather than during argument parsing.
    columns = buildColumns(fmtString);

    int listSize = pList.size();

    // Bar and label text are built only when there is something to print and headers are on;
    // otherwise they stay null and are never used.
    if (listSize == 0) {
        System.out.println("No processes running...");
    } else {
      if (showHeader) {
          appHdr = constructBar(columns);
          appTypeString  = constructLabelList(columns);
      }
    }

    for (int i = 0; i < listSize; i++) {
      proc = (OpmnProcess)pList.get(i);
      clusterName  = proc.getIasClusterName();
      instanceName = proc.getIasInstanceName();

      // nl starts true, so the first process always gets a header, and later ones get a new header
      // whenever the cluster or instance changes.
      if (lastCluster == null ||
          !lastCluster.equals(clusterName)) {
          lastCluster = clusterName;
          nl = true;
      }

      if (lastInstance == null ||
          !lastInstance.equals(instanceName)) {
          lastInstance = instanceName;
          nl = true;
      }

      if (nl) {
          if (showHeader) {
              printHeader("Processes in Instance: " + lastInstance,
                      appHdr, 
                      appTypeString);
          }
          nl = false;
      }

      /* Print process information */
      printProc(proc, columns, pList);

      // Separators go between records only. They are still printed after a process that printProc
      // skips because of its uid.
      if ((i+1) < listSize) {
          ArgusColumn.justPr(recSep);
      }
    }

    if (recSep.equals("\n")) {
        ArgusColumn.justPr("\n");
        ArgusColumn.justPr("\n");
    }
  }

  /**
   * Prints the per-instance title used by printApps; it prints nothing when headers are off.
   */
  private static void printInsHdr(String iasInstanceName) {
    if (!showHeader) {
        return;
    }
    ArgusColumn.justPr(recSep);
    ArgusColumn.justPr("Applications in Instance: " + iasInstanceName);
    ArgusColumn.justPr(recSep);
  }

  /**
   * Prints an optional title, then the column labels framed by two bar lines, each followed by the
   * record separator.
   */
  private static void printHeader(String title, String bar, String appTypeLabels) {
    if (title != null) {
        ArgusColumn.justPr(recSep);
        ArgusColumn.justPr(title);
        ArgusColumn.justPr(recSep);
    }
    ArgusColumn.justPr(bar);
    ArgusColumn.justPr(recSep);
    ArgusColumn.justPr(appTypeLabels);
    ArgusColumn.justPr(recSep);
    ArgusColumn.justPr(bar);
    ArgusColumn.justPr(recSep);
  }

  /**
   * Builds the dashed line under and over the labels: one dash per column width, or per label
   * length when no width was set, with "-+-" between columns. For example, widths 32 and 18 give
   * 32 dashes, "-+-" and 18 dashes, 53 characters in all.
   */
  private static String constructBar(List columns) {
    StringBuffer barSb = new StringBuffer();

    if (!showHeader) {
        return barSb.toString();
    }

    ArgusColumn column = null;
    String label = null;
    int barLength = 0;
    for (int i=0; i<columns.size(); i++) {
      column = (ArgusColumn)columns.get(i);
      label = column.getLabel();
      barLength = column.length != 0
                  ? column.length
                  : label.length();
      for (int j=0; j < barLength; j++) {
        barSb = barSb.append("-");
      } 
      if (i+1 < columns.size()) {
        barSb = barSb.append("-+-");
      }
    }
    return barSb.toString();
  }

  /**
   * Builds the label line using the same widths and justification as the data, so labels sit above
   * their values. The justPr overloads used here return a String that is appended instead of
   * printed.
   */
  private static String constructLabelList(List columns) {
    StringBuffer sb = new StringBuffer();

    if (!showHeader) {
        return sb.toString();
    }

    ArgusColumn column = null; 
    String label = null; 
    for (int i=0; i<columns.size(); i++) {
      column = (ArgusColumn)columns.get(i);
      label = column.getLabel();

      if (column.length == 0) {
          sb  = sb.append(ArgusColumn.justPr(label, false));
      } else {
          sb  = sb.append(ArgusColumn.justPr(label, 
                                           column.length, 
                                           column.just,
                                           false));
      }

      if ((i+1) < columns.size()) {
        sb = sb.append(ArgusColumn.justPr(fieldSep,false));
      }
    }
    return sb.toString();
  }

  /**
   * Prints one row by choosing the process value for each column's stat index, then padding or
   * justifying it to the column width. pList is passed through so that component names can be
   * checked against the whole list.
   */
  private static void printProc(OpmnProcess proc, List columns, List pList) {
    String value;
    String uid = proc.getUid();

//
// Only print the process if its uid is "N/A" or starts with a digit.
//
    if (!uid.equals("N/A") && !Character.isDigit(uid.charAt(0))) {
      return;
    }

    for (int j=0; j < columns.size(); j++) {
      ArgusColumn stat = (ArgusColumn)columns.get(j);

      // Stat indexes without a case print as an empty field, so the row keeps its column count.
      switch (stat.index) {
        default:
            value = "";
            break;
        case ArgusColumn.ST_CLU:
            value = proc.getIasClusterName();
            break;
        case ArgusColumn.ST_INS:
            value  = proc.getIasInstanceName();
            break;
        case ArgusColumn.ST_PID:
            value  = proc.getPid();
            break;
        case ArgusColumn.ST_UID:
            value = uid;
            break;
        case ArgusColumn.ST_CMP:
            value  = proc.getIasComponentName();
//
// Check to see if the component is an oc4jGroup.  If so, prefix the
// oc4jGroup name with "OC4JGroup:".
//
            if (isIasComponentAnOc4jGroup(value, pList)) {
              value = "OC4JGroup:" + value;
            }
            break;
        case ArgusColumn.ST_PRT:
            value = proc.getProcessTypeName();

//
// Check to see if the process is an OC4J process.  If so, prefix the
// process type name with "OC4J:".
//
            if (isProcessInOc4jGroup(proc, pList)) {
              value = "OC4J:" + value;
            }
            break;
        case ArgusColumn.ST_PRS:
            value  = proc.getProcessSetName();
            break;
        case ArgusColumn.ST_STA:
            value  = proc.getStatus();
            break;
        case ArgusColumn.ST_STM:
            value  = proc.getStartTime();
            break;
        case ArgusColumn.ST_UTM:
            try {
                // Up time is read as milliseconds and shown as hours:minutes:seconds. For example,
                // 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min, printed "1:02:05";
                // hours are not zero-padded, and a non-numeric value prints "N/A".
                long secs = Long.parseLong(proc.getUpTime()) / 1000;
                long mins = secs / 60;
                secs = secs % 60;
                long hours = mins / 60;
                mins = mins % 60;

                String tmp_hr = String.valueOf(hours);
                String tmp_mi = String.valueOf(mins);
                String tmp_se = String.valueOf(secs);

                if (secs < 10) {
                  tmp_se = "0"+tmp_se;
                }

                if (mins < 10) {
                  tmp_mi = "0"+tmp_mi;
                }
                value = tmp_hr + ":" + tmp_mi + ":" + tmp_se;
            } catch (NumberFormatException nfe) {
                value = "N/A";
            }
            break;
        case ArgusColumn.ST_CPU:
            value = proc.getCpuTime();
            break;
        case ArgusColumn.ST_MEM:
            value = proc.getMemoryUsed();
            break;
        case ArgusColumn.ST_PME:
            value = proc.getPrivateMemory();
            break;
        case ArgusColumn.ST_SME:
            value = proc.getSharedMemory();
            break;
        case ArgusColumn.ST_HPZ:
            value = proc.getHeapSize();
            break;
        case ArgusColumn.ST_IDX:
            value  = proc.getIndexInSet();
            break;
        case ArgusColumn.ST_POR:
          {
            // Connections are shown as protocol:port pairs joined by commas, for example
            // "a:1,b:2", or "N/A" when the process has none.
            List connList = proc.getConnList();
            if (connList.size() > 0) {
              OpmnConn conn = (OpmnConn)connList.get(0);
              value = conn.getProtocol() + ":" + conn.getPort();
              for (int k=1; k<connList.size(); k++) {
                conn = (OpmnConn)connList.get(k);
                value = value + "," + conn.getProtocol() + ":" + conn.getPort();
              }
            } else {
              value = "N/A";
            }
          }
            break;
        case ArgusColumn.ST_TYP:
            value  = proc.getType();
            break;
      }

      // Width 0 means no width was given, so the value prints at its natural length; otherwise it
      // is padded or cut to the width using the column's justification.
      if (stat.length == 0) {
        ArgusColumn.justPr(value);
      } else {
        ArgusColumn.justPr(value, stat.length, stat.just);
      }

      if ((j+1) < columns.size()) {
        ArgusColumn.justPr(fieldSep);
      }
    }
  }

  /**
   * Splits the format on '%' into tokens of the form name, optional width, optional trailing
   * justification letter, and maps each to an ArgusColumn. Any bad token ends the program with the
   * usage code.
   */
  private static List buildColumns(String fmt) {
    ArgusColumn stat = null;
    int width = 0;
    char justChar;
    List columns = new ArrayList();

    // StringTokenizer skips empty tokens, so "%%pid" and "%pid" give the same single column.
    StringTokenizer toks = new StringTokenizer(fmt, "%");
    while (toks.hasMoreTokens()) {
        String tok = toks.nextToken();
        int tokLen = tok.length();

        /* 3-char constraint here */
        if (tokLen < 3) {
            System.err.println("error: bad opt: " +
                fmt);
            System.out.println("Please do \"opmnctl usage status\" for usage detail!");
            System.exit(ARGUS_USAGE);
        }

        try {
          stat = ArgusColumn.getStat(tok.substring(0, 3));
        } catch (IllegalArgumentException iae) {
          System.err.println(iae.getMessage());
          System.out.println("Please do \"opmnctl usage status\" for usage detail!");
          System.exit(ARGUS_USAGE);
        }

        /* check for justification spec */
        if (tokLen > 3) {
          // Example "pid7R": the last character R is not a digit, so tokLen drops from 5 to 4 and
          // R becomes the justification, leaving "7" as the width text. "sta8" ends in a digit and
          // keeps tokLen 4 with width 8.
          if (!Character.isDigit(justChar = tok.charAt(tokLen-1))) {
              tokLen--;
              if (stat.setJust(justChar)!=0) {
                  System.out.println("Please do \"opmnctl usage status\" for usage detail!");
                  System.exit(ARGUS_USAGE);
              }
          } 
        }

        /* check for width */
        try {
          // width carries over between tokens, but it is only read when this token had width text,
          // so "cmpR" (tokLen 3 after removing R) keeps its column's own length.
          if (tokLen > 3) {
              width = Integer.parseInt(tok.substring(3, tokLen));
          }
        } catch (NumberFormatException nfe) {
            System.err.println("Bad option argument " +
                               "(width specifier): \"" +
                                tok.substring(3, tokLen) + " \"");
            System.out.println("Please do \"opmnctl usage status\" for usage detail!");
            System.exit(ARGUS_USAGE);
        }

        // setLen is called only when the token had width text, so a bare name such as "por" keeps
        // the length getStat gave it.
        if(tokLen > 3) {
          stat.setLen(width);
        }

        columns.add(stat);
    }
    return columns;
  }

  /**
   * Built once when the class loads, with the default format strings inserted so the help text
   * shows the same values the code uses.
   */
  private static String usageMessage = 
"    Usage:\n" +
"      opmnctl [<scope>] status [<options>] [host port]\n" +
"\n" +
"    Notes:\n" +
"      - if host,port is specified, contact opmn on host,port;\n" +
"        otherwise, contact opmn in local ias instance.\n" +
"\n" +
"    scope:\n" +
"      @instance(:name)*|@cluster\n" +
"\n" +
"    scope specifies how far to apply the query. To apply the query to\n" +
"    all known iAS Instances, specify \"cluster\". To apply the query\n" +
"    to a specific set of 1 or more iAS Instances, specify\n" +
"    \"instance(:instname(:instname...))\". If no names are supplied\n" +
"    in an instance scope string then the request is applied to the\n" +
"    \"local\" instance. In this context, \"local\" means the instance\n" +
"    containing the opmn server handling the request. \n" +
"    Default: local iAS Instance.\n" +
"\n" +
"    Options:\n" +
"      [ias-component|oc4j-group]=id \n" +
"                       - filter output by ias-component name\n" +
"                       - i.e. filter output by oc4j-group name\n" +
"      -l               - pre-selected long output format: \n" +
"                         " + DEFAULT_LONG_FMT + "\n" +
"      -fmt <fmtlist>   - output format (see details below)\n" +
"                         Option \"-fmt <fmtlist>\" and \"-l\" are mutually exclusive.\n" +
"      -fsep <string>   - field separator (default:\"" + 
                            DEFAULT_FSEP + "\")\n" +
"      -rsep <string>   - record separator (default:\"\\n\")\n" +
"      -noheaders       - don't print a header\n" +
"      -c <count>       - number of times to print status (default:1)\n" +
"      -i <nsecs>       - seconds between each print (default:5)\n" +
"      -app [-l]        - application status (optional long format)\n" +
"      -port            - opmn \"request\" host and port (scope\n" +
"                         argument invalid)\n" +
"\n" +
"    Format String Syntax:\n" +
"      <fmtlist> - A single string containing one or more statistic\n" +
"          identifiers concatenated together where each identifier has\n" +
"          the following format: %<statname>[<width>[<justification>]]\n" +
"\n" +
"          default: " + DEFAULT_FMT + "\n" +
"\n" +
"      <statname> - Must be one of the following:\n" +
"          ins - iAS Instance Name\n" +
"          cmp - iAS Component Id\n" +
"          prt - Process Type Id\n" +
"          prs - Process Set Id\n" +
"          idx - Index of process in Process Set\n" +
"          pid - OS Process Identifier\n" +
"          uid - Opmn Unique Id\n" +
"          typ - Name for this kind of process\n" +
"          sta - Process status\n" +
"          stm - start time (ms)\n" +
"          utm - up time (ms)\n" +
"          cpu - cpu time (ms)\n" +
"          mem - memory used (Kb)\n" +
"          pme - private memory (Kb)\n" +
"          sme - shared memory (Kb)\n" +
"          hpz - heap size (Kb)\n" +
"          por - Port List\n" +
"\n" +
"      <width> - The number of columns to use for this field.  Output\n" +
"          less than this value will receive padding according to the\n" +
"          specified justification.  Output more than this value will\n" +
"          be truncated and terminated with '~'.\n" +
"\n" +
"          default: the width of each datum\n" +
"\n" +
"      <justification> - How to justify output when less than the width.\n" +
"          Must be L, R, or C (left, right, or center justification).\n" +
"\n" +
"          default: L\n";

  /**
   * Writes the usage text to stderr; callers decide the exit code.
   */
  private static void usage() {
    System.err.println(usageMessage);
  }

  /**
   * Decides from the process's own type alone: true only when it is exactly "OC4J".
   */
  static boolean isProcessInOc4jGroup(OpmnProcess proc, List pList) {
    if (proc.getType().equals("OC4J")) {
      return true;
    }
    return false;
  }

  /**
   * Scans the whole list for any process with this component name and type "OC4J". It runs for
   * every row that has a component column, so printing n processes can take up to n times n
   * comparisons.
   */
  static boolean isIasComponentAnOc4jGroup(String componentName, List pList) {
    int listSize = pList.size();
    for (int i = 0; i < listSize; i++) {
      OpmnProcess proc = (OpmnProcess)pList.get(i);
      if (proc.getIasComponentName().equals(componentName) &&
          proc.getType().equals("OC4J")) {
        return true;
      }
    }
    return false;
  }

}
