package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;

/**
 * A fixed two-column, read-only table of name/value rows. Each row is a map, usually of one entry:
 * the first column shows its key, the second its value (several entries are joined with ", ").
 * Subclasses may change the column widths.
 */
public class ImmutableTwoColumnTableViewerData extends AbstractTableViewerData<ImmutableMap<String, String>> {

  private static final Joiner JOINER = Joiner.on(", ").useForNull("");

  private final String m_FirstColumnName;
  private final String m_SecondColumnName;

  /**
   * @param p_FirstColumnName Header of the key column.
   * @param p_SecondColumnName Header of the value column.
   */
  public ImmutableTwoColumnTableViewerData(String p_FirstColumnName, String p_SecondColumnName) {
    m_FirstColumnName = Preconditions.checkNotNull(p_FirstColumnName, "First column name cannot be null.");
    m_SecondColumnName = Preconditions.checkNotNull(p_SecondColumnName, "Second column name cannot be null.");
  }

  @Override
  public ImmutableList<ITableViewerColumnData<ImmutableMap<String, String>>> getColumnData() {
    ITableViewerColumnData<ImmutableMap<String, String>> first = new ReadOnlyTableViewerColumnData<ImmutableMap<String, String>>() {
      @Override
      public String getText() {
        return m_FirstColumnName;
      }

      @Override
      public Object getValue(ImmutableMap<String, String> p_Element) {
        return JOINER.join(p_Element.keySet());
      }

      @Override
      public int getWidth() {
        return getFirstColumnWidth();
      }
    };
    ITableViewerColumnData<ImmutableMap<String, String>> second = new ReadOnlyTableViewerColumnData<ImmutableMap<String, String>>() {
      @Override
      public String getText() {
        return m_SecondColumnName;
      }

      @Override
      public Object getValue(ImmutableMap<String, String> p_Element) {
        return JOINER.join(p_Element.values());
      }

      @Override
      public int getWidth() {
        return getSecondColumnWidth();
      }
    };
    return ImmutableList.of(first, second);
  }

  /**
   * @return Width of the key column in pixels.
   */
  protected int getFirstColumnWidth() {
    return 150;
  }

  /**
   * @return Width of the value column in pixels.
   */
  protected int getSecondColumnWidth() {
    return 300;
  }
}
