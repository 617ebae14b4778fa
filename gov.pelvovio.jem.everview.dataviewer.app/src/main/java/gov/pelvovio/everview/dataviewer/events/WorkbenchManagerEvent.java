/*
 * Immutable description of a workbench change: a type, a section ID and, for preference changes
 * only, the PrefKey that changed. The constructors decide which fields are filled, and the
 * is...Type helpers group the ADDED/REMOVED pairs so listeners can filter by the kind of view.
 */
package gov.pelvovio.everview.dataviewer.events;

import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

public class WorkbenchManagerEvent {
  public enum WorkbenchManagerEventType {
    ACTIVE_VIEW_CHANGED,
    CHART_VIEW_ADDED,
    CHART_VIEW_REMOVED,
    DATA_LOADED,
    DATA_READY,
    DATA_RESET,
    GLOBE_VIEW_ADDED,
    GLOBE_VIEW_REMOVED,
    PERSPECTIVE_CHANGED,
    PREFERENCE_CHANGED,
    SECTION_ADDED,
    SECTION_REMOVED,
    TABLE_VIEW_ADDED,
    TABLE_VIEW_REMOVED
  }

  /**
   * Only the PrefKey constructor sets this; every other event keeps null, and toString relies on
   * that null to leave the key out.
   */
  private PrefKey m_PrefKey = null;
  private final Integer m_SectionID;

  private final WorkbenchManagerEventType m_Type;

  public WorkbenchManagerEvent(PrefKey p_PrefKey) {
    m_Type = WorkbenchManagerEventType.PREFERENCE_CHANGED;
    // -1 marks an event not tied to a section, and toString prints it, e.g.
    // "WorkbenchManagerEvent: PREFERENCE_CHANGED -1" followed by the key.
    m_SectionID = -1;
    m_PrefKey = p_PrefKey;
  }

  public WorkbenchManagerEvent(WorkbenchManagerEventType p_Type) {
    m_Type = p_Type;
    m_SectionID = -1;
  }

  public  WorkbenchManagerEvent
  (WorkbenchManagerEventType p_Type, Integer p_SectionID) {
    // p_SectionID is stored as given and may be null, in which case getSectionID returns null and
    // toString prints "null".
    m_Type = p_Type;
    m_SectionID = p_SectionID;
  }

  public PrefKey
  getPrefKey() {
    return m_PrefKey;
  }

  public Integer
  getSectionID() {
    return m_SectionID;
  }

  public WorkbenchManagerEventType
  getType() {
    return m_Type;
  }

  public Boolean
  isChartViewType() {
    if (!(m_Type.equals(WorkbenchManagerEventType.CHART_VIEW_ADDED) ||
        m_Type.equals(WorkbenchManagerEventType.CHART_VIEW_REMOVED))) {
      return false;
    }
    return true;
  }

  /**
   * True only for SECTION_ADDED and SECTION_REMOVED.
   */
  public Boolean
  isGlobeSectionType() {
    if (!(m_Type.equals(WorkbenchManagerEventType.SECTION_ADDED) ||
        m_Type.equals(WorkbenchManagerEventType.SECTION_REMOVED))) {
      return false;
    }
    return true;
  }

  public Boolean
  isTableViewType() {
    if (!(m_Type.equals(WorkbenchManagerEventType.TABLE_VIEW_ADDED) ||
        m_Type.equals(WorkbenchManagerEventType.TABLE_VIEW_REMOVED))) {
      return false;
    }
    return true;
  }

  @Override
  public String
  toString() {
    return new StringBuilder("WorkbenchManagerEvent: ")
      .append(m_Type.toString())
      .append(" ").append(m_SectionID)
      .append((m_PrefKey != null) ? (" " + m_PrefKey.toString()) : "")
      .toString();
  }
}
