/*
 * Runs a batch dataset loading dialog. It builds the editable table columns for batch entries,
 * collects files from a multi-file prompt or a recursive folder scan, and sends each file through
 * a chosen converter one at a time. A background job then reads variable names and dates and
 * builds one entry per file, or one per variable. Entries live in the model in section ID order,
 * and every edit builds a new entry that replaces the old one through the model, whose
 * ENTRIES_CHANGED event refreshes the table. Shared state is the current color ramp, the user's
 * color ramp range, and a combined min/max that any entry edit resets to null. On OK the entries
 * are capped at eight, min/max is computed first when needed (after which OK runs again), each
 * entry gets a color ramp, and the model moves to LOAD; Cancel moves it to CANCEL.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.eventproperty.BatchDataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.BatchLoadModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.ColorRampEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.models.classes.BatchEntry;
import gov.pelvovio.everview.dataviewer.models.classes.ColorRampModel;
import gov.pelvovio.everview.dataviewer.models.dataaccess.DataCalc;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchLoadModel;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.controls.ColorItemEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IBatchDataLoaderView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampConfigView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IColorRampPaletteEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWView;
import gov.pelvovio.everview.internal.constants.ConstantsInternal;
import gov.pelvovio.everview.internal.constants.HelpTopic;
import gov.pelvovio.everview.internal.constants.StateFileXMLConstants;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.collect.Multisets2;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ComboCellEditor;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.spatial.model.Variables;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

import ucar.ma2.MAMath;
import ucar.ma2.MAMath.MinMax;
import ucar.nc2.Variable;

/**
 * The class represents a data loader presenter implementation for batch mode.
 */
public class BatchDataLoaderPresenter extends
		AbstractEverVIEWPresenter<IBatchLoadModel, IBatchDataLoaderView> {
	/** The color ramp instance. */
	private ColorRamp m_ColorRamp;
	/** The list of color ramp choices. */
	private ImmutableList<Properties> m_ColorRampChoices = ImmutableList.of();
	/** The color ramp range. */
	private Range<Double> m_ColorRampRange;
	/** The min/max instance. */
	private MAMath.MinMax m_MinMax = null;

	/**
	 * Performs necessary batch entry maintenance after performing some Table sort
	 * method.
	 *
	 * @param p_Elements The array of objects
	 */
	private static void postSortElements(final Object[] p_Elements) {
		// With the reorder preference off, only the view's order changes and every entry keeps its
		// section ID. The element array is updated in place, so the caller sees the renumbered
		// entries.
		if (!Pref.DATA_LOAD_BATCH_REORDER_WHEN_SORTING.getBoolean()) {
			// Update nothing outside the view
			return;
		}

		// Renumbers the entries by their new position. For example, entries sorted into the order
		// C(2), A(0), B(1) become C(0), A(1), B(2), which makes the section ID follow the visible
		// order.
		for (int i = 0; i < p_Elements.length; i++) {
			final IBatchEntry oldEntry = IBatchEntry.class.cast(p_Elements[i]);
			final IBatchEntry newEntry = BatchEntry.builderFrom(oldEntry)
					.withSectionID(i).build();
			p_Elements[i] = newEntry;
		}
	}

	/**
	 * Parameterized class constructor.
	 *
	 * @param p_Model The model instance
	 * @param p_View The view instance
	 * @throws Exception Thrown if any exception is encountered
	 */
	public BatchDataLoaderPresenter(final IBatchLoadModel p_Model,
			final IBatchDataLoaderView p_View) throws Exception {
		// The superclass stores the model and view as m_Model and m_View, which every handler
		// below casts to the batch interfaces.
		super(p_Model, p_View);

		// Range.all() means the user has set no color ramp bounds. handleViewOk passes this range
		// to DataLoaderPresenterUtil.isUnbounded to decide whether min/max has to be calculated.
		m_ColorRampRange = Range.all();

		// Initialize the view
		p_View.setBatchEntryTableData(createBatchEntryTableViewerData());
		// The callable reads m_ColorRamp each time it is called rather than capturing the current
		// object. initColorRamp can later swap the ramp, and the color item table then follows the
		// new one.
		p_View.setColorItemTableData(
				DataLoaderPresenterUtil.createColorItemTableViewerData(new Callable<ColorRamp>() {
					@Override
					public ColorRamp call() throws Exception {
						return m_ColorRamp;
					}
				}));

		// The table data must be set before open. The option controls are set from preferences
		// only after open, which suggests they need the opened view.
		p_View.open();

		// Update view's options based on preferences
		p_View.setEntriesAppendMode(Pref.DATA_LOAD_BATCH_APPEND_TO_ENTRIES.getBoolean());
		p_View.setLoadAllVariables(Pref.DATA_LOAD_BATCH_LOAD_ALL_VARIABLES.getBoolean());
		p_View.setReorderOnSort(Pref.DATA_LOAD_BATCH_REORDER_WHEN_SORTING.getBoolean());
	}

	/**
	 * Creates the batch entry TableViewer data.
	 *
	 * @return The data to display in the View's TableViewer
	 */
	private ITableViewerData<IBatchEntry> createBatchEntryTableViewerData() {
		// View handlers for Batch Entries
		return new AbstractTableViewerData<IBatchEntry>() {
			/**
			 * Creates the variable selection column data
			 *
			 * @return The viewer column data
			 */
			private ITableViewerColumnData<IBatchEntry> createDataVariableColumn() {
				// Holds the variable chosen for an entry, edited through a combo box of all
				// variable names in the entry's file.
				return new AbstractTableViewerColumnData<IBatchEntry>() {
					/** {@inheritDoc} */
					@Override
					public boolean canEdit(final IBatchEntry p_Element) {
						// The cell is editable only when the file offers more than one variable,
						// because with one variable there is nothing to choose.
						if (p_Element.getDataVariableNames().size() > 1) {
							return true;
						}
						// else
						return false;
					}

					@Override
					public int compare(final boolean p_IsNatural,
							final IBatchEntry p_Item1, final IBatchEntry p_Item2) {
						// Sorts by the chosen variable name and reverses natural order for a
						// descending sort. postSort below then renumbers the entries when the
						// reorder preference is on.
						final Ordering<Comparable> ordering;
						if (p_IsNatural) {
							ordering = Ordering.natural();
						} else {
							ordering = Ordering.natural().reverse();
						}
						return ordering.compare(p_Item1.getDataVariableName(),
								p_Item2.getDataVariableName());
					}

					@Override
					public CellEditor getCellEditor(final Composite p_Parent,
							final IBatchEntry p_Element) {
						// The combo items are the entry's variable name list in its own order.
						// This is why getValue and setValue exchange list indexes rather than
						// names.
						return new ComboBoxCellEditor(p_Parent,
								p_Element.getDataVariableNames().toArray(new String[0]));
					}

					/** {@inheritDoc} */
					@Override
					public String getText() {
						return "Variable";
					}

					/** {@inheritDoc} */
					@Override
					public String getText(final IBatchEntry p_Element) {
						return p_Element.getDataVariableName();
					}

					@Override
					public Object getValue(final IBatchEntry p_Element) {
						// Returns the position of the chosen name in the entry's list. For
						// example, with names [depth, stage] and stage chosen, the value is 1.
						return p_Element.getDataVariableNames()
								.indexOf(p_Element.getDataVariableName());
					}

					/** {@inheritDoc} */
					@Override
					public int getWidth() {
						return 150;
					}

					/** {@inheritDoc} */
					@Override
					public boolean hasEditingSupport() {
						return true;
					}

					@Override
					protected void postSort(final Viewer p_Viewer,
							final Object[] p_Elements) {
						super.postSort(p_Viewer, p_Elements);
						// Every editable or sortable column except Order calls this, so any sort
						// may rewrite section IDs.
						postSortElements(p_Elements);
					}

					@Override
					public void setValue(final IBatchEntry p_Element,
							final Object p_Value) {
						// The value arrives as an index into getDataVariableNames(). A negative
						// index, which the combo editor uses for no selection, leaves the entry
						// unchanged.
						final int index = Integer.parseInt(String.valueOf(p_Value));
						if (index >= 0) {
							final ImmutableList<String> dataVariableNames = p_Element
									.getDataVariableNames();
							final String variableName = dataVariableNames
									.get(index);
							// Changing the variable clears the cached data range, because the old
							// min/max belongs to a different variable. updateEntry then also
							// clears the combined min/max.
							final IBatchEntry newEntry = BatchEntry
									.builderFrom(p_Element)
									.withVariable(variableName,
											p_Element.getDataVariableNames())
									.withDataRange(null).build();
							updateEntry(p_Element, newEntry);
						}
					}
				};
			}

			/**
			 * Creates the end date data column
			 *
			 * @return The viewer column data
			 */
			private ITableViewerColumnData<IBatchEntry> createDateEndColumn() {
				// The end date index of the entry's date list. The cell can be edited only for
				// entries with temporal data.
				return new AbstractTableViewerColumnData<IBatchEntry>() {
					/** {@inheritDoc} */
					@Override
					public boolean canEdit(final IBatchEntry p_Element) {
						return p_Element.hasTemporalData();
					}

					@Override
					public int compare(final boolean p_IsNatural,
							final IBatchEntry p_Item1, final IBatchEntry p_Item2) {
						final IBatchEntry item1 = p_Item1;
						final IBatchEntry item2 = p_Item2;
						// Entries with temporal data always compare greater than entries without
						// it, whichever sort direction is chosen. Two atemporal entries compare as
						// equal. Only temporal pairs compare their actual end dates.
						if (item1.hasTemporalData() && item2.hasTemporalData()) {
							final Ordering<Comparable> ordering;
							if (p_IsNatural) {
								ordering = Ordering.natural();
							} else {
								ordering = Ordering.natural().reverse();
							}
							return ordering.compare(
									item1.getDateList().get(item1.getDateIndexEnd()),
									item2.getDateList().get(item2.getDateIndexEnd()));
						} else if (item1.hasTemporalData()) {
							return 1;
						} else if (item2.hasTemporalData()) {
							return -1;
						} else {
							return 0;
						}
					}

					@Override
					public CellEditor getCellEditor(final Composite p_Parent,
							final IBatchEntry p_Element) {
						// The date search preference switches the combo to SWT.SIMPLE style
						// instead of a drop-down. Both styles are read-only, so only listed dates
						// can be picked.
						final int dateComboStyle;
						if (Pref.DATA_LOAD_ENABLE_DATE_SEARCH.getBoolean()) {
							dateComboStyle = SWT.SIMPLE;
						} else {
							dateComboStyle = SWT.DROP_DOWN;
						}
						return new ComboCellEditor(p_Parent,
								dateComboStyle | SWT.READ_ONLY,
								p_Element.getDateStringsList().toArray(new String[0]),
								true);
					}

					/** {@inheritDoc} */
					@Override
					public String getText() {
						return "End Date";
					}

					/** {@inheritDoc} */
					@Override
					public String getText(final IBatchEntry p_Element) {
						// Atemporal entries show the preference-defined label instead of a date,
						// so getDateList() is indexed only when dates exist.
						if (p_Element.hasTemporalData()) {
							return DataLoaderPresenterUtil.getDateFormat().format(
									p_Element.getDateList().get(p_Element.getDateIndexEnd()));
						}
						// else
						return Pref.ATEMPORAL_DATE_NAME.getString();
					}

					/**
					 * {@inheritDoc}
					 *
					 * @return The end date index or <code>0</code> if no dates exist
					 */
					@Override
					public Object getValue(final IBatchEntry p_Element) {
						// Returns 0 for atemporal entries so the combo editor always gets a valid
						// integer. canEdit keeps such entries from being edited anyway.
						if (p_Element.hasTemporalData()) {
							return p_Element.getDateIndexEnd();
						}
						// else
						return 0;
					}

					/** {@inheritDoc} */
					@Override
					public int getWidth() {
						return 130;
					}

					/** {@inheritDoc} */
					@Override
					public boolean hasEditingSupport() {
						return true;
					}

					@Override
					protected void postSort(final Viewer p_Viewer,
							final Object[] p_Elements) {
						super.postSort(p_Viewer, p_Elements);
						postSortElements(p_Elements);
					}

					@Override
					public void setValue(final IBatchEntry p_Element,
							final Object p_Value) {
						// An end date earlier than the start date pulls the start down with it.
						// For example, with start 4 and a new end of 2, the range becomes (2, 2),
						// so start never exceeds end.
						final int startIndex = p_Element.getDateIndexStart();
						final int endIndex = Integer.parseInt(String.valueOf(p_Value));
						if (endIndex >= 0) {
							final IBatchEntry newEntry;
							newEntry = BatchEntry.builderFrom(p_Element)
									.withDateIndexRange(
											endIndex < startIndex ? endIndex : startIndex,
													endIndex)
									.withDataRange(null)
									.build();
							updateEntry(p_Element, newEntry);
						}
					}
				};
			}

			/**
			 * Creates the start date data column
			 *
			 * @return The viewer column data
			 */
			private ITableViewerColumnData<IBatchEntry> createDateStartColumn() {
				// Mirrors the end date column but edits the start index. Setting a start date can
				// also move the end date.
				return new AbstractTableViewerColumnData<IBatchEntry>() {
					/** {@inheritDoc} */
					@Override
					public boolean canEdit(final IBatchEntry p_Element) {
						return p_Element.hasTemporalData();
					}

					@Override
					public int compare(final boolean p_IsNatural,
							final IBatchEntry p_Item1, final IBatchEntry p_Item2) {
						final IBatchEntry item1 = p_Item1;
						final IBatchEntry item2 = p_Item2;
						if (item1.hasTemporalData() && item2.hasTemporalData()) {
							final Ordering<Comparable> ordering;
							if (p_IsNatural) {
								ordering = Ordering.natural();
							} else {
								ordering = Ordering.natural().reverse();
							}
							return ordering.compare(
									item1.getDateList().get(item1.getDateIndexStart()),
									item2.getDateList().get(item2.getDateIndexStart()));
						} else if (item1.hasTemporalData()) {
							return 1;
						} else if (item2.hasTemporalData()) {
							return -1;
						} else {
							return 0;
						}
					}

					@Override
					public CellEditor getCellEditor(final Composite p_Parent,
							final IBatchEntry p_Element) {
						final int dateComboStyle;
						if (Pref.DATA_LOAD_ENABLE_DATE_SEARCH.getBoolean()) {
							dateComboStyle = SWT.SIMPLE;
						} else {
							dateComboStyle = SWT.DROP_DOWN;
						}
						return new ComboCellEditor(p_Parent,
								dateComboStyle | SWT.READ_ONLY,
								p_Element.getDateStringsList().toArray(new String[0]),
								true);
					}

					/** {@inheritDoc} */
					@Override
					public String getText() {
						return "Start Date";
					}

					/** {@inheritDoc} */
					@Override
					public String getText(final IBatchEntry p_Element) {
						if (p_Element.hasTemporalData()) {
							return DataLoaderPresenterUtil.getDateFormat().format(
									p_Element.getDateList().get(p_Element.getDateIndexStart()));
						}
						// else
						return Pref.ATEMPORAL_DATE_NAME.getString();
					}

					/**
					 * {@inheritDoc}
					 *
					 * @return The start date index or <code>0</code> if no dates exist
					 */
					@Override
					public Object getValue(final IBatchEntry p_Element) {
						if (p_Element.hasTemporalData()) {
							return p_Element.getDateIndexStart();
						}
						// else
						return 0;
					}

					/** {@inheritDoc} */
					@Override
					public int getWidth() {
						return 130;
					}

					/** {@inheritDoc} */
					@Override
					public boolean hasEditingSupport() {
						return true;
					}

					@Override
					protected void postSort(final Viewer p_Viewer,
							final Object[] p_Elements) {
						super.postSort(p_Viewer, p_Elements);
						postSortElements(p_Elements);
					}

					@Override
					public void setValue(final IBatchEntry p_Element,
							final Object p_Value) {
						final int startIndex = Integer.parseInt(String.valueOf(p_Value));
						int endIndex = p_Element.getDateIndexEnd();
						if (startIndex >= 0) {
							// The end date follows the start date when the new start would pass
							// it, or always when end date matching is on. For example, with end 3
							// and a new start of 5, the range becomes (5, 5).
							if (startIndex > endIndex
									|| Pref.DATA_LOAD_ENABLE_END_DATE_MATCHING.getBoolean()) {
								endIndex = startIndex;
							}

							final IBatchEntry newEntry = BatchEntry
									.builderFrom(p_Element)
									.withDateIndexRange(startIndex, endIndex)
									.withDataRange(null)
									.build();
							updateEntry(p_Element, newEntry);
						}
					}
				};
			}

			/**
			 * Creates the filename alias column
			 *
			 * @return The viewer column data
			 */
			private ITableViewerColumnData<IBatchEntry> createFileAliasColumn() {
				// A free-text alias for the dataset, stored in the entry as an Optional.
				return new AbstractTableViewerColumnData<IBatchEntry>() {
					/** {@inheritDoc} */
					@Override
					public boolean canEdit(final IBatchEntry p_Element) {
						return true;
					}

					@Override
					public CellEditor getCellEditor(final Composite p_Parent,
							final IBatchEntry p_Element) {
						return new TextCellEditor(p_Parent);
					}

					/** {@inheritDoc} */
					@Override
					public String getText() {
						return "Alias";
					}

					/** {@inheritDoc} */
					@Override
					public Object getValue(final IBatchEntry p_Element) {
						// An unset alias shows as an empty string, so the text editor never
						// receives null.
						return p_Element.getDatasetAlias().orElse("");
					}

					/** {@inheritDoc} */
					@Override
					public int getWidth() {
						return 100;
					}

					/** {@inheritDoc} */
					@Override
					public boolean hasEditingSupport() {
						return true;
					}

					@Override
					protected void postSort(final Viewer p_Viewer,
							final Object[] p_Elements) {
						super.postSort(p_Viewer, p_Elements);
						postSortElements(p_Elements);
					}

					@Override
					public void setValue(final IBatchEntry p_Element,
							final Object p_Value) {
						// A null value becomes an empty string, and an empty string leaves the
						// entry unchanged. An alias can therefore be replaced through this cell
						// but not cleared.
						final String value = String
								.valueOf(MoreObjects.firstNonNull(p_Value, ""));
						if (!Strings.isNullOrEmpty(value)) {
							final IBatchEntry newEntry = BatchEntry
									.builderFrom(p_Element).withDatasetAlias(value)
									.build();
							updateEntry(p_Element, newEntry);
						}
					}
				};
			}

			/**
			 * Creates the filename column
			 *
			 * @return The viewer column data
			 */
			private ITableViewerColumnData<IBatchEntry> createFilePathColumn() {
				// Read-only column showing the file's name without its directory.
				return new ReadOnlyTableViewerColumnData<IBatchEntry>() {
					/** {@inheritDoc} */
					@Override
					public String getText() {
						return "File";
					}

					/** {@inheritDoc} */
					@Override
					public Object getValue(final IBatchEntry p_Element) {
						// Only the last path segment is shown. Two entries from the same-named
						// file in different folders therefore look alike in this column.
						return new File(p_Element.getFilePath()).getName();
					}

					/** {@inheritDoc} */
					@Override
					public int getWidth() {
						return 150;
					}

					/** {@inheritDoc} */
					@Override
					protected void postSort(final Viewer p_Viewer,
							final Object[] p_Elements) {
						super.postSort(p_Viewer, p_Elements);
						postSortElements(p_Elements);
					}
				};
			}

			/**
			 * Creates the data min/max column
			 *
			 * @return The viewer column data
			 */
			private ITableViewerColumnData<IBatchEntry> createMinMaxColumn() {
				// Read-only column showing the cached data range that handleCalculateMinMax fills
				// in.
				return new ReadOnlyTableViewerColumnData<IBatchEntry>() {
					@Override
					public int compare(final boolean p_IsNatural,
							final IBatchEntry p_Item1, final IBatchEntry p_Item2) {
						final IBatchEntry item1 = p_Item1;
						final IBatchEntry item2 = p_Item2;
						// Entries without a range are treated as (-Double.MAX_VALUE,
						// Double.MAX_VALUE). Their min therefore sorts before any real min.
						// Entries are compared by min first and then by max.
						final double min1 = item1.getDataRange()
								.orElse(new MinMax(-Double.MAX_VALUE, Double.MAX_VALUE)).min;
						final double min2 = item2.getDataRange()
								.orElse(new MinMax(-Double.MAX_VALUE, Double.MAX_VALUE)).min;
						final double max1 = item1.getDataRange()
								.orElse(new MinMax(-Double.MAX_VALUE, Double.MAX_VALUE)).max;
						final double max2 = item2.getDataRange()
								.orElse(new MinMax(-Double.MAX_VALUE, Double.MAX_VALUE)).max;
						return ComparisonChain.start().compare(min1, min2)
								.compare(max1, max2).result();
					}

					/** {@inheritDoc} */
					@Override
					public String getText() {
						return "Min/Max";
					}

					/** {@inheritDoc} */
					@Override
					public Object getValue(final IBatchEntry p_Element) {
						final Optional<MAMath.MinMax> dataRange = p_Element
								.getDataRange();

						if (dataRange.isPresent()) {
							// Formats the range as "min,  max", for example "0.5,  12.0". An empty
							// string means the range has not been calculated yet or was cleared by
							// an edit.
							return String.format("%s,  %s", dataRange.get().min,
									dataRange.get().max);
						}
						// else
						return "";
					}

					/** {@inheritDoc} */
					@Override
					public int getWidth() {
						return 250;
					}

					/** {@inheritDoc} */
					@Override
					protected void postSort(final Viewer p_Viewer,
							final Object[] p_Elements) {
						super.postSort(p_Viewer, p_Elements);
						postSortElements(p_Elements);
					}
				};
			}

			/**
			 * Creates the section ID column data
			 *
			 * @return The viewer column data
			 */
			private ITableViewerColumnData<IBatchEntry> createSectionIDColumn() {
				// Shows the entry's section ID, which is its position in the batch. This column
				// does not override postSort, so sorting by it never renumbers the entries.
				return new ReadOnlyTableViewerColumnData<IBatchEntry>() {
					@Override
					public int compare(final boolean p_IsNatural,
							final IBatchEntry p_Item1, final IBatchEntry p_Item2) {
						final IBatchEntry item1 = p_Item1;
						final IBatchEntry item2 = p_Item2;
						final Ordering<Comparable> ordering;
						if (p_IsNatural) {
							ordering = Ordering.natural();
						} else {
							ordering = Ordering.natural().reverse();
						}
						return ordering.compare(item1.getSectionID(),
								item2.getSectionID());
					}

					/** {@inheritDoc} */
					@Override
					public String getText() {
						return "Order";
					}

					/** {@inheritDoc} */
					@Override
					public Object getValue(final IBatchEntry p_Element) {
						// Section IDs start at 0 but are shown starting at 1. For example, section
						// ID 2 shows as "3".
						return String.valueOf(p_Element.getSectionID() + 1);
					}

					/** {@inheritDoc} */
					@Override
					public int getWidth() {
						return 53;
					}
				};
			}

			/**
			 * Creates the tiling enable column data
			 *
			 * @return The viewer column data
			 */
			private ITableViewerColumnData<IBatchEntry> createTilingEnableColumn() {
				// A checkbox choosing between tiled ("Detail Optimized") and untiled ("Animation
				// Optimized") layers for the entry.
				return new AbstractTableViewerColumnData<IBatchEntry>() {
					/** {@inheritDoc} */
					@Override
					public boolean canEdit(final IBatchEntry p_Element) {
						return true;
					}

					@Override
					public CellEditor getCellEditor(final Composite p_Parent,
							final IBatchEntry p_Element) {
						return new CheckboxCellEditor(p_Parent);
					}

					/** {@inheritDoc} */
					@Override
					public String getText() {
						return "Layers";
					}

					/** {@inheritDoc} */
					@Override
					public String getText(final IBatchEntry p_Element) {
						return p_Element.isTilingEnabled() ? "Detail Optimized" : "Animation Optimized";
					}

					/** {@inheritDoc} */
					@Override
					public String getToolTipText(final IBatchEntry p_Element) {
						return "Should tiled images be created? If yes, 'Detail Optimized' should be used.";
					}

					/** {@inheritDoc} */
					@Override
					public Object getValue(final IBatchEntry p_Element) {
						return p_Element.isTilingEnabled();
					}

					/** {@inheritDoc} */
					@Override
					public int getWidth() {
						return 135;
					}

					/** {@inheritDoc} */
					@Override
					public boolean hasEditingSupport() {
						return true;
					}

					@Override
					protected void postSort(final Viewer p_Viewer,
							final Object[] p_Elements) {
						super.postSort(p_Viewer, p_Elements);
						postSortElements(p_Elements);
					}

					@Override
					public void setValue(final IBatchEntry p_Element,
							final Object p_Value) {
						// The checkbox editor's value is turned back into a boolean through its
						// string form, so any value other than "true" (ignoring case) disables
						// tiling.
						final Boolean selected = Boolean.parseBoolean(p_Value.toString());
						final IBatchEntry newEntry = BatchEntry
								.builderFrom(p_Element).withTilingEnabled(selected).build();
						updateEntry(p_Element, newEntry);
					}
				};
			}

			/** {@inheritDoc} */
			@Override
			public ImmutableList<ITableViewerColumnData<IBatchEntry>> getColumnData() {
				// The column order here is the table's column order. The Order column comes first
				// because sorting by it restores the section ID order.
				final ImmutableList.Builder<ITableViewerColumnData<IBatchEntry>> builder;
				builder = ImmutableList.builder();

				builder.add(createSectionIDColumn());
				builder.add(createFilePathColumn());
				builder.add(createFileAliasColumn());
				builder.add(createDataVariableColumn());
				builder.add(createDateStartColumn());
				builder.add(createDateEndColumn());
				builder.add(createTilingEnableColumn());

				// The Min/Max column is added only when its preference is on. The preference is
				// read each time the column list is built.
				if (Pref.DATA_LOAD_BATCH_SHOW_MIN_MAX_COLUMN.getBoolean()) {
					builder.add(createMinMaxColumn());
				}

				return builder.build();
			}

		};
	}

	/**
	 * Returns the extension filter as selected by the user prompt.
	 *
	 * @return The selected extension filter or an empty string if the user
	 *         cancelled the operation.
	 */
	private String getExtensionFilter() {
		// The key array holds the filter names and the value array the matching extension
		// patterns, at the same indexes.
		final Map.Entry<String[], String[]> featuredDataFilters = DataLoaderPresenterUtil
				.getFeaturedDataFilters();
		// The last filter name is left out of the choices, so the dialog lists every filter but
		// the final one.
		final String[] extensionChoices = new String[featuredDataFilters.getKey().length
				- 1];

		for (int i = 0; i < extensionChoices.length; i++) {
			extensionChoices[i] = featuredDataFilters.getKey()[i];
		}
		final ListDialog dialog = new ListDialog(m_View.getShell());
		dialog.setInput(extensionChoices);
		dialog.setContentProvider(ArrayContentProvider.getInstance());
		dialog.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(final Object p_Element) {
				return String.valueOf(p_Element);
			}
		});
		dialog.setTitle("Select extension filter");
		dialog.setInitialSelections(new String[] { extensionChoices[0] });
		dialog.open();

		final String extensionFilter;
		// A null result means the dialog was cancelled. The empty string returned then tells
		// handleViewBrowseLocalFolder to stop.
		if (dialog.getResult() == null) {
			// The user must have cancelled
			extensionFilter = "";
		} else {
			// The chosen name is mapped back to its index among the names, and the value at that
			// index is the extension pattern. For example, choice 1 returns the value at index 1.
			final int index = Arrays.asList(extensionChoices)
					.indexOf(String.valueOf(dialog.getResult()[0]));
			extensionFilter = featuredDataFilters.getValue()[index];
		}
		return extensionFilter;
	}

	/**
	 * Calculates the min/max values for the batch entries.
	 *
	 * @param p_Runnable The runnable implementation to run if it all goes well
	 */
	private void handleCalculateMinMax(final Runnable p_Runnable) {
		// NaN for both bounds marks that nothing has been found yet. The merge loop below replaces
		// NaN with the first real value it sees.
		m_MinMax = new MinMax(Double.NaN, Double.NaN);
		m_View.setMinMax(null, null);

		// The view is hidden for the whole calculation and shown again on both the failure path
		// and the success path.
		setViewVisible(false);

		// A working copy of the entries. Entries that gain a range are replaced in this list, and
		// the list is written back to the model at the end.
		final List<IBatchEntry> entries = Lists
				.newArrayList(m_Model.getEntries());

		final MinMax[] minMaxes = new MinMax[entries.size()];
		final CountDownLatch calculated = new CountDownLatch(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			final IBatchEntry entry = Iterables.get(entries, i);

			// Entries that already have a cached range get a null slot and are not recalculated.
			// The second loop reads their cached range instead of the slot.
			if (entry.getDataRange().isPresent()) {
				minMaxes[i] = null;
				calculated.countDown();
			} else {
				minMaxes[i] = new MinMax(Double.NaN, Double.NaN);

				final int dateStart = entry.getDateIndexStart();
				final int dateEnd = entry.getDateIndexEnd();
				DataCalc.minMax(entry.getFilePath(), entry.getDataVariableName(),
						dateStart, dateEnd, new JobChangeAdapter() {
							@Override
							public void done(IJobChangeEvent p_Event) {
								calculated.countDown();
							}
						}, minMaxes[i]);
			}
		}

		try {
			// Waits until every calculation has filled the holder passed to DataCalc.minMax (its
			// listener runs after the job ends). If the wait fails, the view is shown again and
			// nothing is stored.
			calculated.await();
		} catch (final Throwable t) {
			log.error("Unable to join threads.", t);
			setViewVisible(true);
			return;
		}

		// Merges every entry's range into m_MinMax and caches each newly calculated range in its
		// entry, so later runs skip that entry.
		for (int i = 0; i < entries.size(); i++) {
			final MinMax minMax;
			if (Iterables.get(entries, i).getDataRange().isPresent()) {
				minMax = Iterables.get(entries, i).getDataRange().get();
			} else {
				minMax = minMaxes[i];
				entries.set(i, BatchEntry
						.builderFrom(Iterables.get(entries, i)).withDataRange(minMax)
						.build());
			}

			// NaN bounds are skipped. For example, ranges (1, 5), (NaN, NaN) and (-2, 3) merge
			// into (-2, 5). If every range is NaN, m_MinMax stays (NaN, NaN).
			if (!Double.isNaN(minMax.min)) {
				if (Double.isNaN(m_MinMax.min)) {
					m_MinMax.min = minMax.min;
				} else if (minMax.min < m_MinMax.min) {
					m_MinMax.min = minMax.min;
				}
			}
			if (!Double.isNaN(minMax.max)) {
				if (Double.isNaN(m_MinMax.max)) {
					m_MinMax.max = minMax.max;
				} else if (minMax.max > m_MinMax.max) {
					m_MinMax.max = minMax.max;
				}
			}
		}

		// Both labels start as "NaN". If either merged bound is known, both are printed with
		// Double.toString, so an unknown bound can still appear as "NaN".
		final String minMax[] = { "No Data", "No Data" };
		minMax[0] = "NaN";
		minMax[1] = "NaN";
		if (!Double.isNaN(m_MinMax.min) || !Double.isNaN(m_MinMax.max)) {
			final Number min = m_MinMax.min;
			final Number max = m_MinMax.max;
			minMax[0] = Double.toString(min.doubleValue());
			minMax[1] = Double.toString(max.doubleValue());
		}

		// Showing the view again comes before updating the min/max fields. Those fields are set on
		// the UI thread because this method may be called from other paths.
		setViewVisible(true);

		m_View.runInSyncUIThread(new RunnableChecked() {
			@Override
			public void runChecked() throws Exception {
				m_View.setMinMax(minMax[0], minMax[1]);
			}
		});
		m_Model.setEntries(entries);

		// The runnable runs only after the model holds the updated entries and m_MinMax is final.
		// handleViewOk relies on this when it re-enters itself.
		if (p_Runnable != null) {
			p_Runnable.run();
		}
	}

	/**
	 * Opens dataset files at the given paths.
	 *
	 * @param p_Filepaths The list of filepaths
	 */
	private void handleOpenFilePaths(final List<String> p_Filepaths) {
		// A TreeSet both removes duplicate paths and sorts them, so entries are built in path
		// order whatever order the converters returned.
		final List<String> paths = Lists
				.newArrayList(Sets.newTreeSet(p_Filepaths));

		m_View.resetForm();
		// Resetting the form clears the table selection, so the selection-dependent buttons are
		// refreshed right away.
		handleViewBatchEntrySelection();

		// With nothing to open, the view hidden by the browse handlers is shown again and no job
		// is started.
		if (p_Filepaths.isEmpty()) {
			setViewVisible(true);
			return;
		}

		m_View.setColorRampSaveEnabled(false);
		m_View.setCalculateMinMaxEnabled(true);

		// Read the batch loading preferences
		final boolean isEntriesAppendMode = Pref.DATA_LOAD_BATCH_APPEND_TO_ENTRIES
				.getBoolean();
		final boolean loadAllVariables = Pref.DATA_LOAD_BATCH_LOAD_ALL_VARIABLES
				.getBoolean();

		// Every new batch starts with a plain color ramp. This also moves the property change
		// listener off any ramp imported earlier.
		initColorRamp(null);

		// Set up job interfaces
		final List<IBatchEntry> entries = Lists.newArrayList();
		final List<String> colorRampImportChoices = Lists.newArrayList();

		// In append mode the new entries follow the existing ones. Because new section IDs come
		// from entries.size(), numbering continues, for example 3 and 4 after entries 0 to 2.
		if (isEntriesAppendMode) {
			entries.addAll(m_Model.getEntries());
		}

		// Define batch file load job
		final Job job = new Job("Opening Datasets") {
			@Override
			protected IStatus run(final IProgressMonitor p_Monitor) {
				// The job works in two passes over the paths. The first reads every file's
				// variable names and counts them across files, and the second picks variables and
				// reads dates to build entries. Cancelling between files in either pass returns
				// CANCEL_STATUS without touching the model.
				try {
					beginTask(p_Monitor, "Getting variables...", paths.size());
					final Map<String, ImmutableList<String>> filesToVariables = Maps
							.newHashMap();
					final Multiset<String> variableNames = HashMultiset.create();

					// A file whose variables cannot be read is logged and recorded with an empty
					// name list. One unreadable file therefore does not stop the batch.
					for (final String path : paths) {
						final List<Variable> variables = Lists.newArrayList();
						final List<String> variableNamesList = Lists.newArrayList();

						try {
							variables.addAll(Variables.getDataVariables(path));
							variableNamesList.addAll(Lists.transform(variables,
									new Function<Variable, String>() {
										@Override
										public String apply(final Variable p_Variable) {
											return NetcdfUtil.getName(p_Variable);
										}
									}));
						} catch (final Exception e) {
							// The failure is only logged. The path still gets an entry in
							// filesToVariables, which the second pass depends on.
							log.warn("Unable to get variable names from file: " + path, e);
						}

						filesToVariables.put(path,
								ImmutableList.copyOf(variableNamesList));
						variableNames.addAll(variableNamesList);

						// Cancellation is checked once per file, after that file's variables are
						// recorded.
						if (p_Monitor.isCanceled()) {
							log.info("Cancelled.");
							return Status.CANCEL_STATUS;
						} else {
							p_Monitor.worked(1);
						}
					}

					// Holds every variable name seen across the files, ordered by how often it
					// appears. The second pass uses this order to give all files a common default
					// variable.
					final List<String> highestVariableOccurrences = Multisets2
							.copyHighestCountFirstThenSort(variableNames);

					// The choices are reset to null before the second pass. They are filled again
					// only when the batch starts empty, so in append mode with existing entries
					// they stay null.
					m_ColorRampChoices = null;
					beginTask(p_Monitor, "Getting dates...", paths.size());

					// Color ramp import choices come from the first sorted path only, and are
					// filled only when there were no existing entries. Appending to existing
					// entries therefore adds no new import choices.
					if (entries.isEmpty()) {
						// Fill in initial values for color ramp choices
						m_ColorRampChoices = DataLoaderPresenterUtil
								.getColorRampImportSelections(paths.get(0), null);
						colorRampImportChoices.addAll(ImmutableList.copyOf(Lists.transform(
								m_ColorRampChoices, new Function<Properties, String>() {
									@Override
									public String apply(final Properties p_Properties) {
										return (String) p_Properties
												.getRequiredCast(DataLoaderPresenterUtil.NAME_KEY);
									}
								})));
					}

					for (final String path : paths) {
						final ImmutableList<String> variableNamesList = filesToVariables
								.get(path);
						// The single slot gets the first name in the overall frequency order that
						// this file also has. For example, if files A{x,y}, B{y,z} and C{y} are
						// opened, y appears three times and every file defaults to y.
						String[] variableEntries = new String[1];

						// First variable choice is the first variable alphabetically with
						// the highest number of appearances amongst all selected files
						for (final String varName : highestVariableOccurrences) {
							if (variableNamesList.contains(varName)) {
								variableEntries[0] = varName;
								break;
							}
						}

						// With the load-all-variables preference on, the default variable is
						// discarded and the file gets one entry per variable, in the file's own
						// order.
						if (loadAllVariables) {
							variableEntries = filesToVariables.get(path)
									.toArray(new String[0]);
						}

						for (final String variableName : variableEntries) {
							if (variableName == null) {
								continue;
							}
							final ImmutableList.Builder<Date> dateListBuilder = ImmutableList
									.builder();
							dateListBuilder.addAll(Variables.getDates(path, variableName));
							final ImmutableList<Date> dateList = dateListBuilder.build();

							final IBatchEntry entry;
							final BatchEntry.Builder builder;
							// Each entry's section ID is the list size when it is added, so IDs
							// stay contiguous across files and variables.
							builder = BatchEntry.builder().withFilePath(path)
									.withVariable(variableName, variableNamesList)
									.withSectionID(entries.size());
							// Files with no dates get no date list, which makes them atemporal
							// entries that the date columns and date sync treat separately.
							if (!dateList.isEmpty()) {
								builder.withDateList(dateList,
										DataLoaderPresenterUtil.getDateFormat());
							}
							entry = builder.build();
							entries.add(entry);
						}

						if (p_Monitor.isCanceled()) {
							log.info("Cancelled.");
							return Status.CANCEL_STATUS;
						} else {
							p_Monitor.worked(1);
						}
					}
				} catch (final Exception e) {
					// Any exception in either pass fails the whole job. The view is shown again
					// and an ERROR status is returned, and the model is left as it was.
					final String message = "Unable to load batch of files.";
					log.error(MoreObjects.toStringHelper(message)
							.add("files", Arrays.toString(paths.toArray())).toString(), e);
					setViewVisible(true);
					return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app",
							message, e);
				}

				return Status.OK_STATUS;
			}
		};

		// Job.SHORT priority together with setUser(true) below gives the job a progress dialog and
		// runs it ahead of long-running jobs.
		job.setPriority(Job.SHORT);
		// The entries reach the model only on normal completion. A cancelled or failed job leaves
		// the model's previous entries in place.
		job.addJobChangeListener(new JobCompleteListener() {
			@Override
			public void completedNormal(final IStatus p_Status) {
				m_View.runInSyncUIThread(new RunnableChecked() {
					@Override
					public void runChecked() throws Exception {
						// The entry list that the job built is copied, so sorting and renumbering
						// on the UI thread do not change the list the job filled.
						final List<IBatchEntry> entriesList = Lists.newArrayList(entries);
						setViewVisible(true);
						// With the reorder preference on, the view sorts the new entries by its
						// current column sort, and the section IDs are then rewritten to match
						// that order.
						if (Pref.DATA_LOAD_BATCH_REORDER_WHEN_SORTING.getBoolean()) {
							m_View.sortEntries(entriesList);
							// Update all of the original Batch Entries with their new order
							for (int i = 0; i < entriesList.size(); i++) {
								final IBatchEntry oldEntry = IBatchEntry.class
										.cast(entriesList.get(i));
								final IBatchEntry newEntry = BatchEntry
										.builderFrom(oldEntry).withSectionID(i).build();
								entriesList.set(i, newEntry);
							}
						}

						m_Model.setEntries(entriesList);
						m_View.setLoadEnabled(true);

						// Update UI fields
						m_View
								.setColorRampImportSelections(colorRampImportChoices, "");
						m_View.setColorRampEditorEnabled(true);
					}
				});
			}

			@Override
			public void terminated(final IStatus p_Status) {
			}
		});
		// Scheduling returns at once. The model and table are filled only later, by the completion
		// listener.
		job.setUser(true);
		job.schedule();
	}

	/** Handles the Batch View Entry Selection action. */
	private void handleViewBatchEntrySelection() {
		// The order, info and delete buttons need a selection. Date sync stays enabled because
		// with no selection it works on all entries.
		final Collection<IBatchEntry> selectedEntries = m_View
				.getSelectedBatchEntries();
		final boolean enable = selectedEntries.size() > 0;
		m_View.setSectionIDButtonsEnabled(enable);
		m_View.setInfoEnabled(enable);
		m_View.setDeleteEnabled(enable);
		m_View.setDateSyncButtonEnabled(true);
	}

	/**
	 * Handles the Batch View Entry Step Section ID action.
	 *
	 * @param p_Direction The direction, {@link SWT#UP} or {@link SWT#DOWN}
	 */
	private void handleViewBatchEntryStepSectionID(final int p_Direction) {
		// Sorting uses the entries' natural order. When moving down, the list is reversed so the
		// lowest entry moves first and does not land on another selected entry that has not moved
		// yet.
		final List<IBatchEntry> selectedEntries = Lists
				.newArrayList(m_View.getSelectedBatchEntries());
		Collections.sort(selectedEntries);
		// Any direction other than SWT.UP or SWT.DOWN leaves the model unchanged.
		if (p_Direction != SWT.DOWN && p_Direction != SWT.UP) {
			return;
		}
		if (p_Direction == SWT.DOWN) {
			Collections.reverse(selectedEntries);
		}
		final List<IBatchEntry> entries = Lists
				.newArrayList(m_Model.getEntries());

		// inc is -1 for up and +1 for down, and it is added to the moving entry's section ID.
		final int inc = (p_Direction == SWT.UP ? -1 : 1);

		for (int i = 0; i < selectedEntries.size(); i++) {
			final IBatchEntry entry = selectedEntries.get(i);
			final int newSectionID = entry.getSectionID() + inc;

			// Entries already at the first or last position stay where they are.
			final boolean decreasePastFirst = p_Direction == SWT.UP
					&& entry.getSectionID() == 0;
			final boolean increasePastLast = p_Direction == SWT.DOWN
					&& entry.getSectionID() >= entries.size() - 1;
			final boolean matchesPriorId;
			// This holds when the entry would move onto the previous selected entry's current
			// section ID, which means that entry could not move. Such an entry is skipped.
			matchesPriorId = i > 0
					&& Objects.equal(newSectionID,
							selectedEntries.get(i - 1).getSectionID());

			if (decreasePastFirst || increasePastLast || matchesPriorId) {
				continue;
			}

			// Swaps two neighbours and relies on each entry's section ID being its list index. For
			// example, moving the entry with ID 3 up gives it ID 2, and the entry that held index
			// 2 moves to index 3 with ID 3.
			final IBatchEntry replacingEntry = BatchEntry.builderFrom(entry)
					.withSectionID(newSectionID).build();
			final int replacingIndex = replacingEntry.getSectionID();
			final IBatchEntry replacedEntry = BatchEntry
					.builderFrom(entries.get(replacingIndex))
					.withSectionID(entry.getSectionID()).build();
			final int replacedIndex = replacedEntry.getSectionID();
			entries.set(replacedIndex, replacedEntry);
			entries.set(replacingIndex, replacingEntry);
			selectedEntries.set(i, replacingEntry);
		}
		m_Model.setEntries(entries);
	}

	/** Handles a ViewBrowseLocalFiles action. */
	private void handleViewBrowseLocalFiles() {
		// The view stays hidden while files are prompted for and converted. The paths are made
		// absolute so later dedupe and sorting compare full paths.
		setViewVisible(false);

		final Map.Entry<String[], String[]> featuredDataFilters = DataLoaderPresenterUtil
				.getFeaturedDataFilters();
		final List<String> paths;
		// The prompt's results are turned into absolute paths before the converters filter them.
		paths = Arrays
				.asList(m_View.showMultiFilePrompt(
						"Select Data Files", featuredDataFilters.getKey(),
						featuredDataFilters.getValue(), getLastFilterPath()))
				.stream().map(File::new).map(File::getAbsolutePath)
				.collect(Collectors.toList());

		// Keep only the files that the converters accept
		List<String> pathsKept = Lists.newArrayList();
		// Each converter keeps the paths it accepts. A path accepted by more than one converter
		// appears more than once here, and paths no converter accepts are dropped.
		for (final IFeaturedDataLoadConverter converter : DataLoaderPresenterUtil
				.getFeaturedDataConverters()) {
			final List<String> filesArrayFiltered = converter.filter(paths);
			pathsKept.addAll(Lists.newArrayList(filesArrayFiltered));
		}
		// A LinkedHashSet removes those duplicates and keeps the first occurrence of each path.
		pathsKept = Lists.newArrayList(Sets.newLinkedHashSet(pathsKept));

		// No folder is given here, so handleViewBrowseLocalPaths stores the first kept file as the
		// last filter path.
		final Optional<String> preferredFilterPath = Optional.empty();
		handleViewBrowseLocalPaths(pathsKept, preferredFilterPath);
	}

	/** Handles a ViewBrowseLocalFolder action. */
	private void handleViewBrowseLocalFolder() {
		// The folder is scanned recursively for files that match an extension filter the user
		// chooses. Cancelling either prompt shows the view again and stops.
		setViewVisible(false);

		final String path;
		path = m_View.showFolderPathPrompt(
				"Input Directory", "Select a directory to load data files from...",
				getLastFilterPath());

		// A null or empty path from the folder prompt means it was cancelled.
		if (Strings.isNullOrEmpty(path)) {
			setViewVisible(true);
			return;
		}

		final String extensionFilter = getExtensionFilter();
		if (Strings.isNullOrEmpty(extensionFilter)) {
			setViewVisible(true);
			return;
		}

		// Splits a pattern list and strips '*' from both ends of each part. For example,
		// "*.nc;*.nc4" becomes [".nc", ".nc4"], and each part is matched against the end of the
		// lowercased file name.
		final List<String> extensions = Splitter.on(";").trimResults(CharMatcher.is('*'))
				.splitToList(extensionFilter);

		final FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(final File p_File) {
				for (final String extension : extensions) {
					if (p_File.getName().toLowerCase().endsWith(extension)) {
						return true;
					}
				}
				return false;
			}
		};

		final FileFilter dirFilter = new FileFilter() {
			@Override
			public boolean accept(final File p_File) {
				return p_File.isDirectory();
			}
		};

		final List<File> filesToExamine = Lists.newArrayList();
		final List<File> directories = Lists.newArrayList((new File(path)));

		// A breadth-first walk. The head directory's matching files and subdirectories are
		// collected, the subdirectories are queued at the tail, and then the head is removed.
		// Directories that cannot be read return null from listFiles and add nothing.
		while (!directories.isEmpty()) {
			final File directory = directories.get(0);
			// listFiles returns null for directories that cannot be read
			final File[] files = directory.listFiles(fileFilter);
			if (files != null) {
				filesToExamine.addAll(Arrays.asList(files));
			}
			final File[] subdirectories = directory.listFiles(dirFilter);
			if (subdirectories != null) {
				directories.addAll(Arrays.asList(subdirectories));
			}
			directories.remove(0);
		}

		// The scanned files pass through the same converter filter and dedupe as the multi-file
		// prompt.
		final List<String> filePaths = filesToExamine.stream().map(File::getAbsolutePath)
				.collect(Collectors.toList());

		// Keep only the files that the converters accept
		List<String> pathsKept = Lists.newArrayList();
		for (final IFeaturedDataLoadConverter converter : DataLoaderPresenterUtil
				.getFeaturedDataConverters()) {
			final List<String> filesArrayFiltered = converter.filter(filePaths);
			pathsKept.addAll(Lists.newArrayList(filesArrayFiltered));
		}
		pathsKept = Lists.newArrayList(Sets.newLinkedHashSet(pathsKept));

		// The chosen folder, not the first file, becomes the last filter path for the next prompt.
		final Optional<String> preferredFilterPath = Optional.of(path);
		handleViewBrowseLocalPaths(pathsKept, preferredFilterPath);
	}

	/** Handles a ViewBrowseLocalPaths action. */
	private void handleViewBrowseLocalPaths(final List<String> p_FilePaths,
			final Optional<String> p_FilterPath) {
		// Clears the earlier min/max first, so a new batch never keeps another batch's range.
		final List<String> paths = p_FilePaths;

		m_View.setCalculateMinMaxEnabled(false);
		m_View.setMinMax(null, null);
		// A null m_MinMax tells handleViewOk that min/max still needs calculating before an
		// automatic color ramp can be made.
		m_MinMax = null;

		if (paths.isEmpty()) {
			setViewVisible(true);
			return;
		}

		// The given folder, or else the first path, is remembered as the starting location for the
		// next file prompt.
		setLastFilterPath(p_FilterPath.orElse(paths.get(0)));

		final Map<String, IFeaturedDataLoadConverter> converters = Maps
				.newConcurrentMap();
		final List<String> convertedPaths = Lists.newCopyOnWriteArrayList();

		// A converter is chosen for each path, possibly by asking the user through the shell.
		// Paths with no chosen converter are left out of the batch.
		for (final String path : paths) {
			// Perform selective conversion of files
			final Set<IFeaturedDataLoadConverter> featuredDataConverters = DataLoaderPresenterUtil
					.getFeaturedDataConverters(path);
			final Optional<IFeaturedDataLoadConverter> selectedConverter = DataLoaderPresenterUtil
					.getFeaturedDataConverter(m_View.getShell(),
							featuredDataConverters, new File(path));
			if (selectedConverter.isPresent()) {
				converters.put(path, selectedConverter.get());
			}
		}

		// Convert by going through the converters one at a time
		final List<Map.Entry<String, IFeaturedDataLoadConverter>> convertersList = Lists
				.newCopyOnWriteArrayList(converters.entrySet());
		// When no path has a converter, the method ends here without opening anything.
		if (convertersList.isEmpty()) {
			// Show the view again
			setViewVisible(true);
			return;
		}

		final Map.Entry<String, IFeaturedDataLoadConverter> firstEntry = convertersList
				.get(0);
		// Converts one file at a time. Each callback records the first returned path, removes the
		// finished head entry, and starts the next conversion with itself as the listener. After
		// the last one, the converted paths are opened on the UI thread.
		final Consumer<List<String>> conversionListener = new Consumer<List<String>>() {
			@Override
			public void accept(final List<String> p_Param) {
				if (p_Param.size() != 0) {
					convertedPaths.add(p_Param.get(0));
				}
				// The head is removed whether or not the conversion returned a path, so a file
				// that fails to convert does not stall the chain.
				convertersList.remove(0);
				if (convertersList.isEmpty()) {
					m_View
							.runInSyncUIThread(new RunnableChecked() {
								@Override
								public void runChecked() throws Exception {
									handleOpenFilePaths(convertedPaths);
								}
							});
				} else {
					final Map.Entry<String, IFeaturedDataLoadConverter> entry = convertersList
							.get(0);
					entry.getValue().convert(Arrays.asList(entry.getKey()), this);
				}
			}
		};
		// Starts the chain with the first path. The remaining conversions are started from inside
		// the listener.
		firstEntry.getValue().convert(Arrays.asList(firstEntry.getKey()),
				conversionListener);
	}

	/** Handles a ViewCalculateMinMax action. */
	private void handleViewCalculateMinMax() {
		// Run from the button, the calculation has no follow-up step. It only fills in the min/max
		// fields and the ranges on the entries.
		handleCalculateMinMax(null);
	}

	/** Handles a ViewCancel action. */
	private void handleViewCancel() {
		// Resetting the ramp moves the property change listener off the current ramp before the
		// view closes. dispose then ends this presenter.
		initColorRamp(null);
		m_View.close();
		m_Model.setState(IBatchLoadModel.State.CANCEL);
		dispose();
	}

	/** Handles a ViewDateSync action. */
	private void handleViewDateSync() {
		// Use the selected entries
		final List<IBatchEntry> entriesUnfiltered = Lists
				.newArrayList(m_View.getSelectedBatchEntries());
		// An empty selection means all of the table's entries are synchronized.
		if (entriesUnfiltered.isEmpty()) {
			// Select all entries
			entriesUnfiltered
					.addAll(Lists.newArrayList(m_View.getBatchEntries()));
		}
		// Skip non-temporal entries
		final List<IBatchEntry> entriesFiltered = Lists.newArrayList(Iterables
				.filter(entriesUnfiltered, new Predicate<IBatchEntry>() {
					@Override
					public boolean apply(final IBatchEntry p_Entry) {
						return p_Entry.hasTemporalData();
					}
				}));
		// When none of the entries have dates, there is nothing to synchronize, so no prompt is
		// shown.
		if (entriesFiltered.isEmpty()) {
			return;
		}

		// The choices are the sorted union of all entries' date strings. Counting each entry's
		// current start and end dates lets the prompt open on the dates most entries already use.
		final SortedSet<String> dateSet = Sets.newTreeSet();
		final Multiset<String> startDateSelections = HashMultiset.create();
		final Multiset<String> endDateSelections = HashMultiset.create();
		for (final IBatchEntry entry : entriesFiltered) {
			final ImmutableList<String> dateStringsList = entry.getDateStringsList();
			dateSet.addAll(dateStringsList);
			startDateSelections.add(dateStringsList.get(entry.getDateIndexStart()));
			endDateSelections.add(dateStringsList.get(entry.getDateIndexEnd()));
		}

		final String[] dates = dateSet.toArray(new String[0]);
		// The most common current start date is preselected. For end dates, ties are broken by the
		// reversed natural order passed in below.
		final String startDatePreSelection = Multisets2
				.copyHighestCountFirstThenSort(startDateSelections).get(0);
		final Ordering<String> tiebreaker = Ordering.natural().reverse();
		final String endDatePreSelection;
		endDatePreSelection = Multisets2.copyHighestCountFirstThenSort(endDateSelections,
				tiebreaker).get(0);
		// The dates array comes from a sorted set, so binary search gives the exact index of each
		// preselected date.
		final int startDatePreSelectionIndex = Arrays.binarySearch(dates,
				startDatePreSelection);
		final int endDatePreSelectionIndex = Arrays.binarySearch(dates,
				endDatePreSelection);

		// Element 0 is the chosen start and element 1 the chosen end. A null or empty choice keeps
		// each entry's own index for that bound.
		final String[] selections = m_View.promptForDateRange(
				dates, Optional.of(startDatePreSelectionIndex),
				Optional.of(endDatePreSelectionIndex));
		final String startDateSelection = selections[0];
		final String endDateSelection = selections[1];

		final Map<IBatchEntry, IBatchEntry> oldToNewEntries = Maps.newHashMap();
		for (final IBatchEntry oldEntry : entriesFiltered) {
			final ImmutableList<String> dateStringsList = oldEntry
					.getDateStringsList();
			int startDateSelectionIndex = oldEntry.getDateIndexStart();
			int endDateSelectionIndex = oldEntry.getDateIndexEnd();
			// Collections.binarySearch requires each entry's date strings to be in ascending
			// string order.
			if (!Strings.isNullOrEmpty(startDateSelection)) {
				startDateSelectionIndex = Collections.binarySearch(dateStringsList,
						startDateSelection);
			}
			if (!Strings.isNullOrEmpty(endDateSelection)) {
				endDateSelectionIndex = Collections.binarySearch(dateStringsList,
						endDateSelection);
			}
			// A date the entry lacks is mapped to its insertion point and clamped to the last
			// index. For example, with ["a", "c"], "b" returns -2 and maps to index 1, and "d"
			// returns -3 and is clamped to index 1.
			if (startDateSelectionIndex < 0) {
				startDateSelectionIndex = Math.min(dateStringsList.size() - 1,
						-(startDateSelectionIndex + 1));
			}
			if (endDateSelectionIndex < 0) {
				endDateSelectionIndex = Math.min(dateStringsList.size() - 1,
						-(endDateSelectionIndex + 1));
			}

			// When only one bound was chosen, the other bound moves to match it if the pair would
			// otherwise be out of order.
			if (Strings.isNullOrEmpty(startDateSelection)
					&& endDateSelectionIndex < startDateSelectionIndex) {
				// Match dates to be the same if none were chosen by the user and the
				// ending date is before the starting date
				startDateSelectionIndex = endDateSelectionIndex;
			}

			if (Strings.isNullOrEmpty(endDateSelection)
					&& startDateSelectionIndex > endDateSelectionIndex) {
				// Match dates to be the same if none were chosen by the user and the
				// starting date is after the ending date
				endDateSelectionIndex = startDateSelectionIndex;
			}

			final IBatchEntry newEntry = BatchEntry.builderFrom(oldEntry)
					.withDateIndexRange(startDateSelectionIndex, endDateSelectionIndex)
					.build();
			oldToNewEntries.put(oldEntry, newEntry);
		}

		// All new entries are computed before any model update. Each replacement goes through the
		// model's updateEntry, unlike the table edits, and does not reset the min/max.
		for (final Map.Entry<IBatchEntry, IBatchEntry> entry : oldToNewEntries.entrySet()) {
			final IBatchEntry oldEntry = entry.getKey();
			final IBatchEntry newEntry = entry.getValue();
			m_Model.updateEntry(oldEntry, newEntry);
		}
	}

	/** Handles a ViewOk action. */
	private void handleViewOk() {
		// The no-argument form allows one round of min/max calculation. The calculation's callback
		// calls the false form, so OK cannot loop.
		handleViewOk(true);
	}

	/**
	 * Handles a ViewOk action.
	 *
	 * @param p_CalculateMinMaxIfColorRampEmpty <code>true</code> if the min/max
	 *        should be calculated, otherwise <code>false</code>
	 */
	private void handleViewOk(final boolean p_CalculateMinMaxIfColorRampEmpty) {
		// The palette, the automatic-ramp decision and the range are read while the view is still
		// shown. The view is hidden right after.
		final Palette palette = m_View.getPalette();
		final boolean generateAutoColorRamp = m_ColorRamp.getColorItems()
				.isEmpty() || m_ColorRamp.isAutoColorRamp();
		m_ColorRampRange = m_View.getColorRampRangeMinMax();

		setViewVisible(false);

		// At most eight entries are kept. The list is cut in section ID order, so entries after
		// the eighth are dropped after the user is warned.
		if (m_Model.getEntries().size() > ConstantsInternal.MAX_GLOBE_SECTION_COUNT) {
			m_View.showErrorDialog(
					"The number of files selected exceeds the number of globe sections that can be created. The number of loaded datasets will be limited.");

			final List<IBatchEntry> entriesUnfiltered = Lists
					.newArrayList(m_Model.getEntries());
			final int filteredLength = Math.min(entriesUnfiltered.size(), ConstantsInternal.MAX_GLOBE_SECTION_COUNT);
			m_Model
					.setEntries(entriesUnfiltered.subList(0, filteredLength));
		}

		// An automatic ramp with an open range needs the data's min/max. If it has not been
		// calculated, this call stops and calculateMinMax calls it again once the calculation has
		// finished.
		final boolean isColorRampRangeUnbounded = DataLoaderPresenterUtil
				.isUnbounded(m_ColorRampRange);

		// Calculate the min/max first, then finish with it already known
		if (generateAutoColorRamp && isColorRampRangeUnbounded && m_MinMax == null
				&& p_CalculateMinMaxIfColorRampEmpty) {
			// The callback runs after the model holds the entries with their calculated ranges and
			// m_MinMax has been merged.
			handleCalculateMinMax(new Runnable() {
				@Override
				public void run() {
					handleViewOk(false);
				}
			});
			return;
		}

		final List<IBatchEntry> entries = Lists
				.newArrayList(m_Model.getEntries());
		// Each entry's section ID is rewritten to its index, and the entry gets either the shared
		// custom ramp, a ramp built from the bounded user range, or one mixing user bounds with
		// the data's min/max. If none applies, the entry keeps its section ID and color ramp.
		for (int i = 0; i < entries.size(); i++) {
			if (!generateAutoColorRamp) {
				entries.set(i, BatchEntry.builderFrom(entries.get(i)).withSectionID(i)
						.withColorRamp(m_ColorRamp).build());
			} else if (!isColorRampRangeUnbounded) {
				log.info(String.format("Using min, max: %s - %s",
						m_ColorRampRange.lowerEndpoint(), m_ColorRampRange.upperEndpoint()));

				entries.set(i, BatchEntry.builderFrom(entries.get(i)).withSectionID(i)
						.withColorRamp(ColorRampModel.of(palette,
								m_ColorRampRange.lowerEndpoint(), m_ColorRampRange.upperEndpoint()))
						.build());
			} else if (m_MinMax != null) {
				log.info(String.format("Using min, max: %s - %s", m_MinMax.min,
						m_MinMax.max));

				// Each bound the user set overrides the calculated one. For example, with no
				// bounds set and a data min/max of (-2, 5), the ramp spans -2 to 5.
				final double min = m_ColorRampRange.hasLowerBound()
						? m_ColorRampRange.lowerEndpoint() : m_MinMax.min;
				final double max = m_ColorRampRange.hasUpperBound()
						? m_ColorRampRange.upperEndpoint() : m_MinMax.max;

				entries.set(i,
						BatchEntry.builderFrom(entries.get(i)).withSectionID(i)
								.withColorRamp(ColorRampModel.of(palette, min, max))
								.build());
			}
		}

		// More than four datasets do not fit on one page, so a blocking dialog explains the page
		// buttons before loading continues.
		if (entries.size() > 4) {
			// Give message about ability to scroll through globe pages
			final Dialog dialog = new org.eclipse.jface.dialogs.Dialog(
					ViewUtil.getShell()) {
				@Override
				protected void configureShell(final Shell p_NewShell) {
					super.configureShell(p_NewShell);
					p_NewShell.setText("Multiple Pages");
				}

				@Override
				protected void createButtonsForButtonBar(final Composite p_Parent) {
					createButton(p_Parent, Window.OK, IDialogConstants.OK_LABEL, true);
				}

				@Override
				protected Control createDialogArea(final Composite p_Parent) {
					final Composite container;
					container = Composite.class
							.cast(super.createDialogArea(p_Parent));

					final Label label;
					label = new Label(container, SWT.NONE);
					label.setText(
							"Datasets will be spread out over multiple pages.\n"
									+ "Use the multi-globe page buttons (upper left) to switch between pages.");

					final Composite imageComposite;
					imageComposite = new Composite(container, SWT.NONE);
					imageComposite.setLayout(new GridLayout(2, false));
					imageComposite
							.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

					final Label image1;
					image1 = new Label(imageComposite, SWT.NONE);
					// The first two images of Images.WINDOW_NUM are shown side by side in a
					// two-column grid.
					image1.setImage(Images.WINDOW_NUM.get(0).createImage());
					image1.addDisposeListener(e -> image1.getImage().dispose());

					final Label image2;
					image2 = new Label(imageComposite, SWT.NONE);
					image2.setImage(Images.WINDOW_NUM.get(1).createImage());
					image2.addDisposeListener(e -> image2.getImage().dispose());

					return container;
				}
			};
			dialog.setBlockOnOpen(true);
			dialog.open();
		}

		m_Model.setEntries(entries);
		m_Model.setState(IBatchLoadModel.State.LOAD);
		m_View.close();
		dispose();
	}

	/** Handles a ViewOkAndSave action. */
	private void handleViewOkAndSave() {
		// Let the user select a state file to save to, then continue with the ok action
		final String path;
		// The state file path is stored only if one was chosen. Cancelling the prompt still goes
		// on to the normal OK action.
		path = ViewUtil.showFilePrompt("Choose EverVIEW State File", SWT.SAVE,
				StateFileXMLConstants.EVERVIEW_STATE_FILTER_NAMES,
				StateFileXMLConstants.EVERVIEW_STATE_FILTER_EXTENSIONS,
				getLastFilterPath());
		if (!Strings.isNullOrEmpty(path)) {
			m_Model.setStateFilePath(path);
			setLastFilterPath(path);
		}
		// Calls the one-round form, so saving follows the same min/max and color ramp rules as
		// plain OK.
		handleViewOk();
	}

	/** Handles any post-open actions. */
	private void handleViewPostOpen() {
		// Unused
	}

	/** Handles any pre-open actions. */
	private void handleViewPreOpen() {
		m_View.setColorItems(new Vector<ColorItem>());
		m_View.setColorRampEditorEnabled(false);
		m_View.setColorRampImportSelections(ImmutableList.of(""), "");
		// The color ramp editor starts disabled with empty items and a single blank import choice.
		// handleOpenFilePaths enables it once entries exist.
		DataLoaderPresenterUtil.updatePaletteOptions((IColorRampPaletteEditor) m_View);
	}

	/** Handles a ViewRemoveEntries action. */
	private void handleViewRemoveEntries() {
		// Determine entries that should be removed
		final List<IBatchEntry> selectedBatchEntries = Lists
				.newArrayList(m_View.getSelectedBatchEntries());
		// Nothing is asked or changed unless there is a selection and the user confirms.
		if (selectedBatchEntries.isEmpty()) {
			return;
		}
		if (!m_View.openQuestion(
				"Confirm Deletion", "Remove the selected items?")) {
			return;
		}
		final List<IBatchEntry> entries = Lists
				.newArrayList(m_Model.getEntries());

		// Alter entry list
		int i;
		// An entry matches when compareTo returns 0. Each match removes the entry and its
		// selection, and i is stepped back so the entry that moves into the freed index is checked
		// too.
		for (i = 0; i < entries.size(); i++) {
			for (int j = 0; j < selectedBatchEntries.size(); j++) {
				if (entries.get(i).compareTo(selectedBatchEntries.get(j)) == 0) {
					entries.remove(i);
					selectedBatchEntries.remove(j);
					i--;
					break;
				}
			}
		}

		// After removal the remaining entries are sorted by section ID and renumbered from 0. For
		// example, removing ID 1 from 0, 1, 2 gives IDs 0, 1.
		Collections.sort(entries, new Comparator<IBatchEntry>() {
			@Override
			public int compare(final IBatchEntry p_Obj1, final IBatchEntry p_Obj2) {

				return ComparisonChain.start()
						.compare(p_Obj1.getSectionID(), p_Obj2.getSectionID()).result();
			}
		});

		// Update all of the original Batch Entries with their new order
		for (i = 0; i < entries.size(); i++) {
			final IBatchEntry oldEntry = entries.get(i);
			final IBatchEntry newEntry = BatchEntry.builderFrom(oldEntry)
					.withSectionID(i).build();
			entries.set(i, newEntry);
		}

		m_Model.setEntries(entries);
	}

	/**
	 * Sets the current color ramp, creating a new, plain ColorRamp instance if
	 * none is given.
	 *
	 * @param p_ColorRamp The color ramp instance if one exists, otherwise
	 *        <code>null</code>
	 * @return The current color ramp instance
	 */
	private ColorRamp initColorRamp(final ColorRamp p_ColorRamp) {
		// The listener moves from the old ramp to the new one, so RANGE_LIST_CHANGED events come
		// only from the current ramp. A null argument gives a new default ramp from
		// ColorRampModel.of().
		if (m_ColorRamp != null) {
			m_ColorRamp.removePropertyChangeListener(this);
		}
		m_ColorRamp = (p_ColorRamp == null ? ColorRampModel.of() : p_ColorRamp);
		m_ColorRamp.addPropertyChangeListener(this);
		return m_ColorRamp;
	}

	/** {@inheritDoc} */
	@Override
	public void propertyChange(final PropertyChangeEvent p_Event) {
		// Events are routed by their source. The view and its event classes use
		// DataLoaderViewEvent and BatchDataLoaderViewEvent names, ColorRamp sources use
		// ColorRampEvent, and the model uses BatchLoadModelEvent. A view event is checked against
		// both view enums.
		final Object s = p_Event.getSource();

		if (s.equals(m_View) || s.equals(DataLoaderViewEvent.class)
				|| s instanceof ColorItemEditor) {
			DataLoaderViewEvent event = null;
			// The property name is looked up as an enum constant. A name that is not a constant
			// leaves event null, and the event is ignored.
			try {
				// Recreate enum from string action
				event = DataLoaderViewEvent.valueOf(p_Event.getPropertyName());
			} catch (final IllegalArgumentException exception) {
			}

			if (event != null) {
				switch (event) {
					case BROWSE_LOCAL_CLICKED:
						handleViewBrowseLocalFiles();
						break;
					// These events are received but need no action in batch mode.
					case BROWSE_REMOTE_CLICKED:
					case DATE_END_SELECTION_CHANGED:
					case DATE_START_SELECTION_CHANGED:
					case FILE_PATH_CHANGED:
					case HISTORICAL_DATASET_LOAD_CLICKED:
					case VARIABLE_SELECTION_CHANGED:
						break;
					case CALCULATE_MIN_MAX_CLICKED:
						handleViewCalculateMinMax();
						break;
					case CANCEL_CLICKED:
						handleViewCancel();
						break;
					case CLEAR_COLOR_RAMP_CLICKED:
						DataLoaderPresenterUtil.handleViewClearColorRamp(
								(IEverVIEWView) m_View, m_ColorRamp);
						break;
					case COLOR_RANGE_ADDED:
						DataLoaderPresenterUtil.handleColorRampRangeAdded(
								(IColorRampConfigView) m_View, m_ColorRamp, this::initColorRamp,
								ColorItem.class.cast(p_Event.getNewValue()));
						break;
					case FILE_INFO_CLICKED:
						final Collection<IBatchEntry> selectedEntries = m_View
								.getSelectedBatchEntries();
						if (selectedEntries.size() > 0) {
							DataLoaderPresenterUtil.handleViewFileInfo(
									Iterables.get(selectedEntries, 0).getFilePath());
						}
						break;
					case HELP_CLICKED:
						displayHelp(HelpTopic.BATCH_DATASET_LOADER_DIALOG);
						break;
					case IMPORT_COLOR_RAMP_CLICKED:
						DataLoaderPresenterUtil.handleViewImportColorRamp(
								(IColorRampConfigView) m_View, m_ColorRamp, m_ColorRampChoices,
								this::initColorRamp);
						break;
					case LOAD_COLOR_RAMP_CLICKED:
						DataLoaderPresenterUtil.handleViewLoadColorRamp(
								(IColorRampConfigView) m_View, m_ColorRamp, this::initColorRamp);
						break;
					case OK_CLICKED:
						handleViewOk();
						break;
					case PRESET_COLOR_RAMP_CLICKED:
						final Callable<MinMax> currentMinMax = new Callable<MinMax>() {
							@Override
							public MinMax call() throws Exception {
								return m_MinMax;
							}
						};
						// The preset handler gets the current min/max as a callable, a setter for
						// the color ramp range, and this presenter's min/max calculation, which it
						// can call to fill in a missing min/max.
						final Consumer<Runnable> minMaxCalculator = this::handleCalculateMinMax;
						DataLoaderPresenterUtil.handleViewPresetColorRamp(
								(IColorRampConfigView) m_View, m_ColorRamp, this::initColorRamp,
								currentMinMax, range -> m_ColorRampRange = range, minMaxCalculator);
						break;
					case SAVE_COLOR_RAMP_CLICKED:
						final Optional<String> emptyVar = Optional.empty();
						DataLoaderPresenterUtil.handleViewSaveColorRamp((IEverVIEWView) m_View,
								emptyVar, m_ColorRamp);
						break;
					case VIEW_POST_OPEN:
						handleViewPostOpen();
						break;
					case VIEW_PRE_OPEN:
						handleViewPreOpen();
						break;
					default:
						log.warn(String.format("Unhandled event type: %s", event));
						break;
				}
			}
		} else if (s instanceof ColorRamp) {
			// Only the current ramp sends these events, because initColorRamp moves the listener
			// whenever the ramp changes.
			ColorRampEvent event = null;
			try {
				// Recreate enum from string action
				event = ColorRampEvent.valueOf(p_Event.getPropertyName());
			} catch (final IllegalArgumentException exception) {
			}

			if (event != null) {
				switch (event) {
					case RANGE_LIST_CHANGED:
						DataLoaderPresenterUtil.handleColorRampRangeList(
								(IColorRampConfigView) m_View, ColorRamp.class.cast(s));
						break;
					default:
						log.warn(String.format("Unhandled event type: %s", event));
						break;
				}
			}
		}

		// Checked separately from the DataLoaderViewEvent block, so the view's batch-specific
		// event names are also recognized.
		if (s.equals(m_View) || s.equals(BatchDataLoaderViewEvent.class)) {
			BatchDataLoaderViewEvent event = null;
			try {
				// Recreate enum from string action
				event = BatchDataLoaderViewEvent.valueOf(p_Event.getPropertyName());
			} catch (final IllegalArgumentException exception) {
			}

			if (event != null) {
				switch (event) {
					case BROWSE_LOCAL_FOLDER_SELECTED:
						handleViewBrowseLocalFolder();
						break;
					case DATASET_SELECTION_CHANGED:
						handleViewBatchEntrySelection();
						break;
					case DATE_SYNC_SELECTED:
						handleViewDateSync();
						break;
					case FILE_LOAD_TYPE_SELECTED:
						// The three option toggles only store the view's new state in preferences.
						// Later loads and sorts read the preferences again.
						Pref.DATA_LOAD_BATCH_APPEND_TO_ENTRIES
								.setBoolean(m_View.isEntriesAppendMode());
						break;
					case MOVE_DOWN_SELECTED:
						handleViewBatchEntryStepSectionID(SWT.DOWN);
						break;
					case MOVE_UP_SELECTED:
						handleViewBatchEntryStepSectionID(SWT.UP);
						break;
					case OK_AND_SAVE_CLICKED:
						handleViewOkAndSave();
						break;
					case REMOVE_ENTRIES_SELECTED:
						handleViewRemoveEntries();
						break;
					case REORDER_ON_SORT_SELECTED:
						Pref.DATA_LOAD_BATCH_REORDER_WHEN_SORTING
								.setBoolean(m_View.isReorderOnSort());
						break;
					case VARIABLES_LOAD_TYPE_SELECTED:
						Pref.DATA_LOAD_BATCH_LOAD_ALL_VARIABLES
								.setBoolean(m_View.isLoadAllVariables());
						break;
					default:
						break;
				}
			}
		}

		// Every change to the model's entries reaches the table through this event, including
		// changes made from background callbacks.
		if (s.equals(m_Model)) {
			BatchLoadModelEvent event = null;
			try {
				// Recreate enum from string action
				event = BatchLoadModelEvent.valueOf(p_Event.getPropertyName());
			} catch (final IllegalArgumentException exception) {
			}

			if (event != null) {
				switch (event) {
					// The table is refreshed from the model's entries.
					case ENTRIES_CHANGED:
						m_View
								.setBatchEntries(m_Model.getEntries());
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Updates the entry using the given state as a guide.
	 *
	 * @param p_OldEntry The old entry
	 * @param p_NewEntry The new entry
	 */
	private void updateEntry(final IBatchEntry p_OldEntry,
			final IBatchEntry p_NewEntry) {
		m_Model.updateEntry(p_OldEntry, p_NewEntry);
		m_View.runInSyncUIThread(new RunnableChecked() {
			@Override
			public void runChecked() throws Exception {
				m_View.setCalculateMinMaxEnabled(true);
				m_View.setMinMax(null, null);
				// Any edit to an entry clears the combined min/max and re-enables its button. The
				// next OK therefore calculates it again before building an automatic color ramp.
				m_MinMax = null;
			}
		});
	}
}
