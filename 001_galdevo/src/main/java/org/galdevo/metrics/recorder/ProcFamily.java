package org.galdevo.metrics.recorder;

public enum ProcFamily {
  // system stored procedures
  SYSTEM,
  // user stored procedure
  USER;

  /**
   * Only SYSTEM names gain "@"; null stays null.
   */
  public String getProcName(String procName) {
    if (this == SYSTEM && procName != null) {
      return "@" + procName;
    }
    return procName;
  }
}
