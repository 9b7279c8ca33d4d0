/*
 * Wraps one process element. The constructor builds an OpmnConn for each port element and an
 * IasApplication for each application element, at any depth under the process. The getters read
 * the element's attributes each time through OpmnEntity.value, so an attribute that is absent or
 * empty reads "N/A".
 */
package oracle.ias.opmn.optic;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One process as the server reports it in a <process> element of an <ias-instance>. Its parent is
 * that instance, and its name its uid.
 */
public class OpmnProcess extends OpmnEntity {

  /**
   * Kept so the getters can read attributes when they are called.
   */
  private Element proc;
  private List connList = new ArrayList();
  private List appList = new ArrayList();

  OpmnProcess(Element proc, IasInstance parent) {
    super(proc.getAttribute("uid"), parent);
    this.proc = proc;
    NodeList nl = proc.getElementsByTagName("port");
    for (int i = 0; i < nl.getLength(); i++) {
      connList.add(new OpmnConn((Element)nl.item(i)));
    }
    nl = proc.getElementsByTagName("application");
    for (int i = 0; i < nl.getLength(); i++) {
      appList.add(new IasApplication((Element)nl.item(i), this));
    }
  }

  public String getIasClusterName() {
    // The cluster name is an attribute of the enclosing ias-instance element, not of the process.
    return value((Element)proc.getParentNode(), "ias-cluster");
  }

  public String getIasInstanceName() {
    // The name of the IasInstance given at construction, which is that instance's id.
    return getParent().getName();
  }

  /**
   * getUid reads "N/A" for an empty uid, while getName holds the raw attribute, which is "" then.
   */
  public String getUid()              { return value(proc, "uid"); }
  public String getPid()              { return value(proc, "pid"); }
  public String getStatus()           { return value(proc, "status"); }
  public String getType()             { return value(proc, "type"); }
  public String getIasComponentName() { return value(proc, "ias-component"); }
  public String getProcessTypeName()  { return value(proc, "process-type"); }
  public String getProcessSetName()   { return value(proc, "process-set"); }
  public String getIndexInSet()       { return value(proc, "index"); }
  public String getStartTime()        { return value(proc, "start-time"); }
  public String getUpTime()           { return value(proc, "up-time"); }
  public String getCpuTime()          { return value(proc, "cpu-time"); }
  public String getMemoryUsed()       { return value(proc, "memory-used"); }
  public String getPrivateMemory()    { return value(proc, "private-memory"); }
  public String getSharedMemory()     { return value(proc, "shared-memory"); }
  public String getHeapSize()         { return value(proc, "heap-size"); }

  /**
   * The process's ports, as OpmnConn, in the server's order.
   */
  public List getConnList() {
    // Returns the list itself, so changes made by a caller show in later calls.
    return connList;
  }

  /**
   * The process's applications, as IasApplication, in the server's order.
   */
  public List getAppList() {
    return appList;
  }
}
