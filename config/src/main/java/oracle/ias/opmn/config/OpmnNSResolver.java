/*
 * Resolves the prefix "p" to the ias-instance namespace URI; every other prefix resolves to null.
 */
package oracle.ias.opmn.config;

import oracle.xml.parser.v2.NSResolver;

public class OpmnNSResolver implements NSResolver
{
  public static final String s_ns = "http://www.oracle.com/ias-instance";

  public OpmnNSResolver()
  {
  }
  
  public String resolveNamespacePrefix(final String prefix)
  {
    if (prefix.equals("p"))
    {
    	return s_ns;
    }
    return null;
  }
}
