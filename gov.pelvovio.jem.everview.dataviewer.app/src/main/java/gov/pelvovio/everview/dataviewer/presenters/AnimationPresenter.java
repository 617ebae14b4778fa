/*
 * Connects an animation model to its view. View events set the model's mode and speed, with speed
 * clamped to 1–100, and model events push mode and speed back to the view. A configure request
 * opens a table dialog listing each valid section's date index range. Cell edits in the date
 * columns and the dialog's date sync both end in updateEntry. updateEntry replaces the section's
 * AnimationData with the closed index range and rebuilds the dialog's rows from the model.
 * m_ConfigurationDialog holds the one open dialog; updateEntry and date sync dereference it
 * without a null check, so they rely on a dialog having been opened.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.eventproperty.AnimationConfigurationViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.AnimationModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.AnimationViewEvent;
import gov.pelvovio.everview.dataviewer.models.classes.BatchEntry;
import gov.pelvovio.everview.dataviewer.models.interfaces.IAnimationModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.AnimationConfigurationDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationConfigurationView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationView;
import gov.pelvovio.everview.internal.constants.HelpTopic;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationData;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.internal.collect.Multisets2;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ComboCellEditor;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.progress.UIJob;

/**
 * Animation presenter.
 *
 */
public class AnimationPresenter extends AbstractEverVIEWPresenter<IAnimationModel, IAnimationView> {
    /** Dialog for configuring animations. */
    private IAnimationConfigurationView m_ConfigurationDialog;

    /**
     * Constructor.
     *
     * @param p_Model sets the model
     * @param p_View sets the view
     * @throws Exception if unable to initialize
     */
    public AnimationPresenter(
            final IAnimationModel p_Model, final IAnimationView p_View) throws Exception {
        super(p_Model, p_View);

        // Initialize state
        m_Model.firePropertyChange(AnimationModelEvent.MODE_CHANGED.toString());
        // Speed is fired after mode. In propertyChange, MODE_CHANGED schedules a UI job while
        // SPEED_CHANGED sets the view's speed at once, so the speed can reach the view before the
        // mode does.
        m_Model.firePropertyChange(AnimationModelEvent.SPEED_CHANGED.toString());
    }

    /**
     * Creates an entry table viewer data object.
     *
     * @return entry table viewer data object
     */
    private ITableViewerData<IBatchEntry> createEntryTableViewerData() {
        // Rows are IBatchEntry values; getColumnData at the end fixes the column order, and the
        // two date columns are the only editable ones.
        return new AbstractTableViewerData<IBatchEntry>() {
            /**
             * {@inheritDoc}
             */
            protected ITableViewerColumnData<IBatchEntry> createDataVariableColumn() {
                // Read-only column with the entry's variable name; it overrides no compare method.
                return new ReadOnlyTableViewerColumnData<IBatchEntry>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getText() {
                        return "Variable";
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Object getValue(final IBatchEntry p_Element) {
                        // Returned as-is, so a null name flows straight into the table's value.
                        return p_Element.getDataVariableName();
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getWidth() {
                        // Column widths are fixed per column: 150 here, 130 for each date, 100 for
                        // alias, 150 for file and 53 for the globe number.
                        return 150;
                    }
                };
            }

            /**
             * {@inheritDoc}
             */
            protected ITableViewerColumnData<IBatchEntry> createDateEndColumn() {
                // Editable end-date column; the value it exchanges with the cell editor is an
                // integer date index, not the date itself.
                return new AbstractTableViewerColumnData<IBatchEntry>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean canEdit(final IBatchEntry p_Element) {
                        // Atemporal entries have no date list to index, so their end cell cannot
                        // be edited.
                        return p_Element.hasTemporalData();
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int compare(
                            final boolean p_IsNatural, final IBatchEntry p_Item1,
                            final IBatchEntry p_Item2) {
                        IBatchEntry item1 = p_Item1;
                        IBatchEntry item2 = p_Item2;

                        int result = 0;

                        // Only entries that both have dates compare by their end dates, looked up
                        // through getDateIndexEnd in each entry's own date list.
                        if (item1.hasTemporalData() && item2.hasTemporalData()) {
                            Ordering<Comparable<Date>> ordering = null;

                            // p_IsNatural picks ascending or descending order for the date
                            // comparison only.
                            if (p_IsNatural) {
                                ordering = Ordering.natural();
                            } else {
                                ordering = Ordering.natural().reverse();
                            }

                            result = ordering.compare(
                                    item1.getDateList().get(item1.getDateIndexEnd()),
                                    item2.getDateList().get(item2.getDateIndexEnd()));
                        } else if (item1.hasTemporalData()) {
                            // A temporal item against an atemporal one always returns 1, whatever
                            // p_IsNatural is, so atemporal rows stay ahead of dated rows in both
                            // sort directions; two atemporal rows compare equal.
                            result = 1;
                        } else if (item2.hasTemporalData()) {
                            result = -1;
                        }

                        return result;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public CellEditor getCellEditor(
                            final Composite p_Parent, final IBatchEntry p_Element) {

                        // The combo style depends on the date-search preference, read each time an
                        // editor is created: SIMPLE when it is on, DROP_DOWN when it is off.
                        int dateComboStyle;
                        if (Pref.DATA_LOAD_ENABLE_DATE_SEARCH.getBoolean()) {
                            dateComboStyle = SWT.SIMPLE;
                        } else {
                            dateComboStyle = SWT.DROP_DOWN;
                        }
                        // READ_ONLY is always OR-ed in, so only the entry's listed date strings
                        // can be chosen.
                        return new ComboCellEditor(
                                p_Parent, dateComboStyle | SWT.READ_ONLY,
                                p_Element.getDateStringsList()
                                        .toArray(new String[0]),
                                true);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getText() {
                        return "End Date";
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getText(final IBatchEntry p_Element) {
                        String result;

                        // Dated entries show their end date through the shared
                        // DataLoaderPresenterUtil format; others show the preference's atemporal
                        // label.
                        if (p_Element.hasTemporalData()) {
                            result = DataLoaderPresenterUtil.getDateFormat().format(
                                    p_Element.getDateList().get(
                                            p_Element.getDateIndexEnd()));
                        } else {
                            result = Pref.ATEMPORAL_DATE_NAME.getString();
                        }

                        return result;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Object getValue(final IBatchEntry p_Element) {
                        Object result;

                        // Atemporal entries report index 0, though canEdit stops them from being
                        // edited.
                        if (p_Element.hasTemporalData()) {
                            result = p_Element.getDateIndexEnd();
                        } else {
                            result = 0;
                        }

                        return result;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getWidth() {
                        return 130;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean hasEditingSupport() {
                        // Editing support is on for the column as a whole; canEdit still decides
                        // it row by row.
                        return true;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void setValue(final IBatchEntry p_Element, final Object p_Value) {
                        // The start index is kept unless the new end would fall before it.
                        int startIndex = p_Element.getDateIndexStart();
                        // The editor's value is turned into a string and parsed, so any value
                        // whose text is an integer works; other text throws NumberFormatException.
                        int endIndex = Integer.parseInt(String.valueOf(p_Value));

                        // A negative index leaves the entry unchanged and calls no update.
                        if (endIndex >= 0) {
                            // Pulls the start back so start never exceeds end. Example: start 6
                            // with new end 3 gives the range 3..3.
                            if (endIndex < startIndex) {
                                // Match start with end
                                startIndex = endIndex;
                            }

                            // Builds a copy of the row with the new index range and the data range
                            // set to null.
                            IBatchEntry newEntry =
                                    BatchEntry
                                            .builderFrom(p_Element)
                                            .withDateIndexRange(
                                                    startIndex, endIndex)
                                            .withDataRange(null)
                                            .build();
                            // Writes the range into the model and refreshes every row in the
                            // dialog, so p_Element is replaced rather than changed.
                            updateEntry(p_Element, newEntry);
                        }
                    }
                };
            }

            /**
             * {@inheritDoc}
             */
            protected ITableViewerColumnData<IBatchEntry> createDateStartColumn() {
                // Editable start-date column; it mirrors the end-date column but reads and writes
                // getDateIndexStart.
                return new AbstractTableViewerColumnData<IBatchEntry>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean canEdit(final IBatchEntry p_Element) {
                        // As with the end date, only entries with temporal data can be edited.
                        return p_Element.hasTemporalData();
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int compare(
                            final boolean p_IsNatural, final IBatchEntry p_Item1,
                            final IBatchEntry p_Item2) {
                        IBatchEntry item1 = p_Item1;
                        IBatchEntry item2 = p_Item2;

                        int result = 0;

                        // Compares the start dates from each entry's own list; atemporal rows
                        // still sort ahead of dated rows in both directions.
                        if (item1.hasTemporalData() && item2.hasTemporalData()) {
                            Ordering<Comparable<Date>> ordering = null;

                            if (p_IsNatural) {
                                ordering = Ordering.natural();
                            } else {
                                ordering = Ordering.natural().reverse();
                            }

                            result = ordering.compare(
                                    item1.getDateList().get(item1.getDateIndexStart()),
                                    item2.getDateList().get(item2.getDateIndexStart()));
                        } else if (item1.hasTemporalData()) {
                            result = 1;
                        } else if (item2.hasTemporalData()) {
                            result = -1;
                        }

                        return result;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public CellEditor getCellEditor(
                            final Composite p_Parent, final IBatchEntry p_Element) {
                        // Same preference-driven combo style as the end column, so both editors
                        // look alike.
                        int dateComboStyle;
                        if (Pref.DATA_LOAD_ENABLE_DATE_SEARCH.getBoolean()) {
                            dateComboStyle = SWT.SIMPLE;
                        } else {
                            dateComboStyle = SWT.DROP_DOWN;
                        }
                        return new ComboCellEditor(
                                p_Parent, dateComboStyle | SWT.READ_ONLY,
                                p_Element.getDateStringsList()
                                        .toArray(new String[0]),
                                true);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getText() {
                        return "Start Date";
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getText(final IBatchEntry p_Element) {
                        String result;

                        // Formats the start date with the shared date format, or shows the
                        // atemporal label.
                        if (p_Element.hasTemporalData()) {
                            result = DataLoaderPresenterUtil.getDateFormat().format(
                                    p_Element.getDateList().get(
                                            p_Element.getDateIndexStart()));
                        } else {
                            result = Pref.ATEMPORAL_DATE_NAME.getString();
                        }

                        return result;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Object getValue(final IBatchEntry p_Element) {
                        Object result;

                        // Atemporal rows report 0 as their start index.
                        if (p_Element.hasTemporalData()) {
                            result = p_Element.getDateIndexStart();
                        } else {
                            result = 0;
                        }

                        return result;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getWidth() {
                        return 130;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean hasEditingSupport() {
                        return true;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void setValue(final IBatchEntry p_Element, final Object p_Value) {
                        // Parsed the same way as the end column's value; non-integer text throws.
                        int startIndex = Integer.parseInt(String.valueOf(p_Value));
                        int endIndex = p_Element.getDateIndexEnd();

                        // Negative indices are ignored.
                        if (startIndex >= 0) {
                            // The end moves to the start when it would otherwise come before it,
                            // or always when the end-date matching preference is on. Example:
                            // start 7, end 4 gives 7..7; with matching on, start 2, end 9 also
                            // gives 2..2.
                            if (startIndex > endIndex
                                    || Pref.DATA_LOAD_ENABLE_END_DATE_MATCHING.getBoolean()) {
                                // Match end with start
                                endIndex = startIndex;
                            }

                            // The data range is cleared to null here too, along with the new index
                            // range.
                            IBatchEntry newEntry =
                                    BatchEntry
                                            .builderFrom(p_Element)
                                            .withDateIndexRange(
                                                    startIndex, endIndex)
                                            .withDataRange(null)
                                            .build();
                            // Pushes the change into the model and reloads the dialog's rows.
                            updateEntry(p_Element, newEntry);
                        }
                    }
                };
            }

            /**
             * {@inheritDoc}
             */
            protected ITableViewerColumnData<IBatchEntry> createFileAliasColumn() {
                // Read-only alias column.
                return new ReadOnlyTableViewerColumnData<IBatchEntry>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getText() {
                        return "Alias";
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Object getValue(final IBatchEntry p_Element) {
                        // A missing alias is shown as an empty string rather than left blank by
                        // null.
                        return p_Element.getDatasetAlias().orElse("");
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getWidth() {
                        return 100;
                    }
                };
            }

            /**
             * {@inheritDoc}
             */
            protected ITableViewerColumnData<IBatchEntry> createFilePathColumn() {
                // Read-only file column.
                return new ReadOnlyTableViewerColumnData<IBatchEntry>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getText() {
                        return "File";
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Object getValue(final IBatchEntry p_Element) {
                        // Shows only the last name element of the stored path. Example: a path
                        // ending in /runs/a.nc shows "a.nc".
                        return new File(p_Element.getFilePath()).getName();
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getWidth() {
                        return 150;
                    }
                };
            }

            /**
             * {@inheritDoc}
             */
            protected ITableViewerColumnData<IBatchEntry> createSectionIDColumn() {
                // Read-only globe-number column that sorts by the numeric section ID.
                return new ReadOnlyTableViewerColumnData<IBatchEntry>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int compare(
                            final boolean p_IsNatural, final IBatchEntry p_Item1,
                            final IBatchEntry p_Item2) {
                        // Sorts on the Integer IDs rather than the displayed strings, so 10 sorts
                        // after 9 and not after 1.
                        IBatchEntry item1 = p_Item1;
                        IBatchEntry item2 = p_Item2;

                        Ordering<Integer> ordering = null;

                        if (p_IsNatural) {
                            ordering = Ordering.natural();
                        } else {
                            ordering = Ordering.natural().reverse();
                        }

                        // Ordering.natural throws on a null section ID, so every entry needs one.
                        return ordering.compare(item1.getSectionID(), item2.getSectionID());
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getText() {
                        return "Globe #";
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Object getValue(final IBatchEntry p_Element) {
                        // Section IDs are zero based so add one
                        return String.valueOf(p_Element.getSectionID().intValue() + 1);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getWidth() {
                        // Narrowest column, sized for a short number.
                        return 53;
                    }
                };
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public ImmutableList<ITableViewerColumnData<IBatchEntry>> getColumnData() {
                // Columns appear in this order: globe, file, alias, variable, start, end.
                ImmutableList.Builder<ITableViewerColumnData<IBatchEntry>> builder =
                        ImmutableList.builder();

                builder.add(createSectionIDColumn());
                builder.add(createFilePathColumn());
                builder.add(createFileAliasColumn());
                builder.add(createDataVariableColumn());
                builder.add(createDateStartColumn());
                builder.add(createDateEndColumn());

                return builder.build();
            }
        };
    }

    /**
     * Handles date sync being selected from the configuration dialog.
     */
    private void handleConfigurationViewDateSync() {
        // Get all selections by default, but if none are selected
        // then apply synchronization to all
        List<IBatchEntry> entriesUnfiltered =
                Lists.newArrayList(m_ConfigurationDialog.getSelectedEntries());

        // With nothing selected, date sync applies to every row in the dialog.
        if (entriesUnfiltered.isEmpty()) {
            entriesUnfiltered.addAll(Lists.newArrayList(m_ConfigurationDialog.getEntries()));
        }

        // Remove any atemporal entries
        List<IBatchEntry> entriesFiltered = Lists.newArrayList(
                Iterables.filter(
                        entriesUnfiltered,
                        new Predicate<IBatchEntry>() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public boolean apply(final IBatchEntry p_Entry) {
                                return p_Entry.hasTemporalData();
                            }
                        }));

        // If every chosen row is atemporal, the method returns before any prompt is shown.
        if (entriesFiltered.isEmpty()) {
            return;
        }

        // Find a pre-selection value for start and end selections
        SortedSet<String> dateSet = Sets.newTreeSet();
        // Counts how many rows use each start date and each end date; the counts choose the
        // prompt's default selections.
        Multiset<String> startDateSelections = HashMultiset.create();
        Multiset<String> endDateSelections = HashMultiset.create();

        for (IBatchEntry entry : entriesFiltered) {
            ImmutableList<String> dateStringsList = entry.getDateStringsList();

            // The TreeSet merges all rows' dates into one sorted list with no duplicates.
            dateSet.addAll(dateStringsList);
            // Looks up the date string at each row's current start and end indices.
            startDateSelections.add(dateStringsList.get(entry.getDateIndexStart()));
            endDateSelections.add(dateStringsList.get(entry.getDateIndexEnd()));
        }

        // The array is in the TreeSet's ascending order, which the binary searches below need.
        String[] dates = dateSet.toArray(new String[0]);
        // Element 0 of the list from Multisets2.copyHighestCountFirstThenSort becomes the start
        // default.
        String startDatePreSelection = Multisets2.copyHighestCountFirstThenSort(
                startDateSelections).get(0);
        // The end default passes a reversed natural ordering as the tiebreaker, while the start
        // default uses the call without one.
        Ordering<String> tiebreaker = Ordering.natural().reverse();
        String endDatePreSelection =
                Multisets2.copyHighestCountFirstThenSort(endDateSelections, tiebreaker).get(0);
        // Both defaults came from the rows' date lists, and every such string was added to
        // dateSet, so these searches find them and return indices of zero or more.
        int startDatePreSelectionIndex = Arrays.binarySearch(dates, startDatePreSelection);
        int endDatePreSelectionIndex = Arrays.binarySearch(dates, endDatePreSelection);

        // Determine the start and end selections
        String[] selections =
                m_ConfigurationDialog.promptForDateRange(
                        dates,
                        Optional.of(startDatePreSelectionIndex),
                        Optional.of(endDatePreSelectionIndex));
        // The prompt returns the chosen start in slot 0 and the chosen end in slot 1; a null or
        // empty slot means that side was left alone.
        String startDateSelection = selections[0];
        String endDateSelection = selections[1];

        // Update entries with synchronized values where necessary
        Map<IBatchEntry, IBatchEntry> oldToNewEntries = Maps.newHashMap();

        // Works out each row's new range on its own, because rows can have different date lists.
        for (IBatchEntry oldEntry : entriesFiltered) {
            ImmutableList<String> dateStringsList = oldEntry.getDateStringsList();
            // Starts from the row's current indices, which stand when a side was not chosen.
            int startDateSelectionIndex = oldEntry.getDateIndexStart();
            int endDateSelectionIndex = oldEntry.getDateIndexEnd();

            // If no start date was selected then match existing values
            if (!Strings.isNullOrEmpty(startDateSelection)) {
                // The binary search relies on the row's date strings being in ascending natural
                // order; an absent date returns a negative value of minus the insertion point,
                // minus one.
                startDateSelectionIndex = Collections.binarySearch(
                        dateStringsList, startDateSelection);
            }

            // If no end date was selected then match existing values
            if (!Strings.isNullOrEmpty(endDateSelection)) {
                endDateSelectionIndex = Collections.binarySearch(
                        dateStringsList, endDateSelection);
            }

            // Adjust indices of negative returns by binary search
            if (startDateSelectionIndex < 0) {
                // Turns a miss into the next later date, capped at the last date. Example: list
                // [a, c]: searching b returns -2, giving index 1; searching d returns -3, giving
                // 2, capped to 1.
                startDateSelectionIndex = Math.min(
                        dateStringsList.size() - 1, -(startDateSelectionIndex + 1));
            }

            if (endDateSelectionIndex < 0) {
                // The same insertion-point rounding and capping for the end index.
                endDateSelectionIndex = Math.min(
                        dateStringsList.size() - 1, -(endDateSelectionIndex + 1));
            }

            // Sanity check indices
            if (Strings.isNullOrEmpty(startDateSelection)
                    && endDateSelectionIndex < startDateSelectionIndex) {
                // When only the end was chosen and it falls before the current start, the start
                // moves down to match.
                startDateSelectionIndex = endDateSelectionIndex;
            }

            if (Strings.isNullOrEmpty(endDateSelection)
                    && startDateSelectionIndex > endDateSelectionIndex) {
                // When only the start was chosen and it passes the current end, the end moves up
                // to match. If both were chosen, neither is adjusted.
                endDateSelectionIndex = startDateSelectionIndex;
            }

            // Create updated entry
            IBatchEntry newEntry = BatchEntry
                    .builderFrom(oldEntry)
                    .withDateIndexRange(startDateSelectionIndex, endDateSelectionIndex)
                    .build();
            // All new ranges are worked out first and stored against their old rows before any
            // update runs.
            oldToNewEntries.put(oldEntry, newEntry);
        }

        // Applies the updates in HashMap order; each updateEntry call refreshes the whole dialog.
        for (Map.Entry<IBatchEntry, IBatchEntry> entry : oldToNewEntries.entrySet()) {
            IBatchEntry oldEntry = entry.getKey();
            IBatchEntry newEntry = entry.getValue();

            updateEntry(oldEntry, newEntry);
        }
    }

    /**
     * Shows the configuration dialog for animations.
     */
    private void handleViewShowConfigurationDialog() {
        // Closes any earlier dialog and detaches this listener first, so events from only the new
        // dialog are handled.
        if (m_ConfigurationDialog != null) {
            m_ConfigurationDialog.removePropertyChangeListener(this);
            m_ConfigurationDialog.dispose();
        }

        // Populate table with all animation entries
        List<IBatchEntry> entries = Lists.newArrayList();

        // One row per model with animation data; rows are rebuilt from the model each time the
        // dialog opens.
        for (Map.Entry<IDataModel, AnimationData> entry
                : m_Model.getAnimationData().entrySet()) {
            IDataModel model = entry.getKey();
            AnimationData data = entry.getValue();

            // Ignore invalid data
            if (!model.isValid() || !data.isValid()) {
                continue;
            }

            // The first and last values of the AnimationData become the start and end indices,
            // which assumes the values are non-empty and in ascending order.
            List<Integer> dateIndices = data.getValues();
            IBatchEntry batchEntry = BatchEntry.builderFrom(model)
                    .withDateIndexRange(dateIndices.get(0), Iterables.getLast(dateIndices))
                    .build();
            entries.add(batchEntry);
        }

        // Shows an error instead of an empty dialog when no model is valid.
        if (entries.isEmpty()) {
            m_View.showErrorDialog("No configurable globe sections.");
            return;
        }

        // Sort entries
        Collections.sort(entries);

        // Display configuration dialog
        m_ConfigurationDialog = new AnimationConfigurationDialog(
                m_View.getShell(),
                createEntryTableViewerData(),
                entries.toArray(new IBatchEntry[0]));
        // The listener is attached before createView and open, so events fired from then on reach
        // propertyChange.
        m_ConfigurationDialog.addPropertyChangeListener(this);
        m_ConfigurationDialog.createView();
        m_ConfigurationDialog.open();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(final PropertyChangeEvent p_Event) {
        // Dispatches on the event source: the view and model by equality, and any configuration
        // view by type.
        Object source = p_Event.getSource();

        if (Objects.equal(source, m_View)) {
            // Response to animation view actions
            AnimationViewEvent event = null;

            try {
                // valueOf throws for names not in the enum; those are only logged when Debug is
                // on, and the event is then dropped.
                event = AnimationViewEvent.valueOf(p_Event.getPropertyName());
            } catch (IllegalArgumentException e) {
                if (Debug.debug()) {
                    log.debug(String.format(
                            "%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event != null) {
                switch (event) {
                    // Rebuilds and opens the configuration dialog, replacing any earlier one.
                    case CONFIGURE:
                        handleViewShowConfigurationDialog();
                        break;
                    case MODE_CHANGED:
                        // Set mode within the model
                        m_Model.setMode(AnimationMode.class.cast(p_Event.getNewValue()));
                        break;
                    case SPEED_CHANGED:
                        // Set speed within the model, clamped to the speed bounds
                        Float speed = Math.max(Math.min(Float.class.cast(p_Event.getNewValue()),
                                100.0F),
                                1.0F);
                        m_Model.setSpeed(speed);
                        break;
                    case SPEED_CHANGED_DELTA:
                        // The delta must be a Float; a null delta throws when it is unboxed for
                        // the addition.
                        Float speedDelta = Float.class.cast(p_Event.getNewValue());
                        // Adds the delta to the model's current speed and clamps the result.
                        // Example: 98 plus 5 gives 100; 3 minus 5 gives 1.
                        float speedPlusDelta = Math.max(Math.min(
                                m_Model.getSpeed() + speedDelta,
                                100.0F),
                                1.0F);
                        m_Model.setSpeed(speedPlusDelta);
                        break;
                    default:
                        break;
                }
            }
        } else if (Objects.equal(source, m_Model)) {
            // Response to animation model changes
            AnimationModelEvent event = null;

            try {
                // Model events are decoded the same way; unknown names are ignored.
                event = AnimationModelEvent.valueOf(p_Event.getPropertyName());
            } catch (IllegalArgumentException e) {
                if (Debug.debug()) {
                    log.debug(String.format(
                            "%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event != null) {
                switch (event) {
                    case MODE_CHANGED:
                        // Set UI mode
                        final AnimationMode modelMode = m_Model.getMode();

                        // Update UI asynchronously
                        new UIJob("Updating animation controls") {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
                                try {
                                    // DISABLED and ENABLED only switch the whole view off or on;
                                    // any other mode goes to the view's setMode.
                                    if (modelMode == AnimationMode.DISABLED) {
                                        // Disable entire view
                                        m_View.setEnabled(false);
                                    } else if (modelMode == AnimationMode.ENABLED) {
                                        m_View.setEnabled(true);
                                    } else {
                                        // Set UI state based on animation mode
                                        m_View.setMode(modelMode);
                                    }
                                } catch (Exception e) {
                                    // Failures are logged and not rethrown, and the job still
                                    // reports OK_STATUS.
                                    log.error("Unable to update animation controls.", e);
                                }

                                return Status.OK_STATUS;
                            }
                        }.schedule();
                        break;
                    case SPEED_CHANGED:
                        // Set UI speed
                        m_View.setSpeed(m_Model.getSpeed());
                        break;
                    default:
                        break;
                }
            }
        } else if (source instanceof IAnimationConfigurationView) {
            // Response to animation configuration dialog changes
            AnimationConfigurationViewEvent event = null;

            try {
                event = AnimationConfigurationViewEvent.valueOf(p_Event.getPropertyName());
            } catch (IllegalArgumentException e) {
                if (Debug.debug()) {
                    log.debug(String.format(
                            "%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event != null) {
                switch (event) {
                    // Date sync prompts for a range and rewrites the rows that are selected, or
                    // all rows if none are.
                    case DATE_SYNC_SELECTED:
                        handleConfigurationViewDateSync();
                        break;
                    case HELP_CLICKED:
                        // Help opens the animation topic.
                        displayHelp(HelpTopic.ANIMATION);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Updates an animation entry.
     *
     * @param p_OldEntry old entity
     * @param p_NewEntry new entity
     */
    private void updateEntry(
            final IBatchEntry p_OldEntry, final IBatchEntry p_NewEntry) {
        // Find the animation data entry for the section
        Map.Entry<IDataModel, AnimationData> entry = Iterables.tryFind(
                m_Model.getAnimationData().entrySet(),
                new Predicate<Map.Entry<IDataModel, AnimationData>>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean apply(final Map.Entry<IDataModel, AnimationData> p_Entry) {
                        return p_Entry.getKey().getSectionID().equals(
                                p_NewEntry.getSectionID());
                    }
                }).orNull();

        // Throws IllegalStateException, naming both rows, when no model has that section.
        Preconditions.checkState(
                entry != null,
                MoreObjects.toStringHelper(
                        "Unable to find entry for section.")
                        .add("oldEntry", p_OldEntry)
                        .add("newEntry", p_NewEntry)
                        .toString());

        IDataModel currentModel = entry.getKey();
        // Replaces the section's data with every index in the closed range, keeping the model's
        // current date index as the reference value. Example: 2..5 gives {2, 3, 4, 5}.
        // Range.closed throws when start exceeds end, which is why callers order the indices
        // first.
        AnimationData currentAnimationData = new AnimationData(ContiguousSet.create(
                Range.closed(p_NewEntry.getDateIndexStart(), p_NewEntry.getDateIndexEnd()),
                DiscreteDomain.integers())).setReferenceValue(
                currentModel.getCurrentDateIndex());

        // Update model with changes
        m_Model.update(currentModel, currentAnimationData);

        // Repopulate entries
        ImmutableMap<IDataModel, AnimationData> animationData = m_Model.getAnimationData();
        List<IBatchEntry> updatedEntries = Lists.newArrayList();

        for (Map.Entry<IDataModel, AnimationData> animationDataEntry
                : animationData.entrySet()) {
            IDataModel model = animationDataEntry.getKey();
            AnimationData data = animationDataEntry.getValue();

            // Ignore invalid data
            if (!model.isValid() || !data.isValid()) {
                // Invalid models or data are skipped, just as when the dialog was opened.
                continue;
            }

            List<Integer> dateIndices = data.getValues();
            // The range comes from the first and last values again, so a row shows what the model
            // now holds.
            IBatchEntry batchEntry = BatchEntry.builderFrom(model)
                    .withDateIndexRange(dateIndices.get(0), Iterables.getLast(dateIndices))
                    .build();
            updatedEntries.add(batchEntry);
        }

        // Update view
        Collections.sort(updatedEntries);
        // Replaces every row in the open dialog with the sorted, rebuilt list.
        m_ConfigurationDialog.setEntries(updatedEntries);
    }
}
