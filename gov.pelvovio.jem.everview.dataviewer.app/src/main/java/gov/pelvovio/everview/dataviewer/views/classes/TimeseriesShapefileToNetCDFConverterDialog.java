/*
 * Builds and drives an SWT/JFace dialog that gathers the inputs for converting a timeseries text
 * file plus a shapefile into a NetCDF file. The inner Dialog returned by createDialog creates
 * every widget in createDialogArea and then calls addListeners. User actions become
 * property-change events: the browse button goes through the shared selection listener, and OK and
 * close fire their own events. The getters and setters read and write the widgets through
 * ViewUtil, so they may only be called after createDialogArea has run. Before that, every widget
 * field is still null.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import gov.pelvovio.everview.dataviewer.eventproperty.TimeseriesShapefileToNetCDFConverterViewEvent;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITimeseriesShapefileToNetCDFConverterView;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

/**
 * Timeseries shapefile to NetCDF converter dialog.
 *
 */
public class TimeseriesShapefileToNetCDFConverterDialog extends AbstractJFaceDialog
  implements ITimeseriesShapefileToNetCDFConverterView
{
   /**
    * Widget fields are assigned only inside the inner Dialog's createDialogArea, so they stay null
    * until the dialog has been created.
    */
   private Combo m_JoinAttributeCombo;
   private Label m_JoinAttributeHelpLabel;
   private Label m_JoinAttributeLabel;
   private Composite m_MainContainer;
   private Label m_OutputNetcdfHelpLabel;
   private Label m_OutputNetcdfLabel;
   private Text m_OutputNetcdfText;
   /**
    * One listener is shared by every widget that should report a selection. It forwards the raw
    * event, so the widget has to carry its own event key under the "PROPERTY_NAME" data entry,
    * which addListeners sets.
    */
   private final SelectionListener m_SelectionListener;
   private Button m_ShapefileBrowseButton;
   private Label m_ShapefileLabel;
   private Text m_ShapefileText;
   private Combo m_TimeseriesDatatypeCombo;
   private Label m_TimeseriesDatatypeHelpLabel;
   private Label m_TimeseriesDatatypeLabel;
   private Label m_TimeseriesFileLabel;
   private Text m_TimeseriesFileText;
   private Composite m_TimeseriesReferenceDateComposite;
   private DateTime m_TimeseriesReferenceDateDate;
   private Label m_TimeseriesReferenceDateHelpLabel;
   private Label m_TimeseriesReferenceDateLabel;
   private DateTime m_TimeseriesReferenceDateTime;
   private Label m_TimeseriesReferenceDateUTCLabel;
   private Label m_TimeseriesVariableHelpLabel;
   private Label m_TimeseriesVariableLabel;
   private Text m_TimeseriesVariableText;
   private Label m_TimeseriesVariableUnitsHelpLabel;
   private Label m_TimeseriesVariableUnitsLabel;
   private Text m_TimeseriesVariableUnitsText;
   /**
    * Horizontal rule that spans all three grid columns to separate the input files from the output
    * settings.
    */
   private Label separatorLabel;


   /**
    * Create the dialog.
    *
    */
   public TimeseriesShapefileToNetCDFConverterDialog(Shell p_ParentShell)
   {
      super(p_ParentShell);

      setBlockOnOpen(false);

      // The listener is built here because the field is final, but no widgets exist yet. It is
      // attached to them later, in addListeners.
      m_SelectionListener = new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent p_Event)
         {
            fireWidgetPropertyChange(p_Event);
         }
      };
   }


   /**
    * Add selection and mouse listeners to the components.
    *
    */
   private void addListeners()
   {
      // Must run after createDialogArea has built the button, otherwise the field is still null.
      m_ShapefileBrowseButton.addSelectionListener(m_SelectionListener);
      // The key is stored on the widget itself, so the shared listener needs no per-widget logic
      // to tell the browse click apart.
      m_ShapefileBrowseButton.setData("PROPERTY_NAME",
                                      TimeseriesShapefileToNetCDFConverterViewEvent.SHAPEFILE_BROWSE);

      // Help labels act as clickable icons: a mouse-down on the image opens a modal info box with
      // the explanation text for that row.
      m_JoinAttributeHelpLabel.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseDown(MouseEvent e)
         {
            ViewUtil.showInfoDialog("Help",
                                    "Select the attribute key from the shapefile (listed in the "
                                    + "combo box) that, for each geometry in the shapefile, has an "
                                    + "attribute value corresponding to the header columns in the "
                                    + "timeseries file (excluding the first column, which is for "
                                    + "dates).");
         }
      });

      // The output path text is read-only, so this help text is the only cue to where that value
      // goes after conversion.
      m_OutputNetcdfHelpLabel.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseDown(MouseEvent e)
         {
            ViewUtil.showInfoDialog("Help",
                                    "This NetCDF file will automatically be set in the data loader "
                                    + "dialog after conversion");
         }
      });

      m_TimeseriesDatatypeHelpLabel.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseDown(MouseEvent e)
         {
            ViewUtil.showInfoDialog("Help",
                                    "The data type of the time series data in the text file.");
         }
      });

      // This text states that an unresolved reference date shows as "now", which ties the picker's
      // fallback value to its meaning.
      m_TimeseriesReferenceDateHelpLabel.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseDown(MouseEvent e)
         {
            ViewUtil.showInfoDialog("Help",
                                    "The reference date is either automatically determined and the "
                                    + "timestep estimated, or the timestep is known and the "
                                    + "reference date must be manually specified. If this date is "
                                    + "'now', then the reference date could not be determined from "
                                    + "the input timeseries.");
         }
      });

      m_TimeseriesVariableHelpLabel.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseDown(MouseEvent e)
         {
            ViewUtil.showInfoDialog("Help",
                                    "The timeseries variable is set from the input timeseries file "
                                    + "name, but you may specify a different name to use that "
                                    + "conforms to the NetCDF naming conventions.");
         }
      });

      m_TimeseriesVariableUnitsHelpLabel.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseDown(MouseEvent e)
         {
            ViewUtil.showInfoDialog("Help",
                                    "The units cannot be automatically determined or estimated. If "
                                    + "you know the units, please specify them now. Otherwise leave "
                                    + "this field empty.");
         }
      });
   }


   @Override
   protected Dialog createDialog(Shell p_ParentShell)
   {
      // The anonymous Dialog turns the JFace lifecycle hooks into view events and builds the
      // widget tree. The outer class keeps the references to the widgets it creates.
      return new Dialog(p_ParentShell) {
         @Override
         public boolean close()
         {
            // The event fires before super.close() disposes the shell, so listeners can still read
            // widget values. It fires for every way the dialog closes: Cancel, the window close
            // box, or an explicit close after Convert.
            firePropertyChange(TimeseriesShapefileToNetCDFConverterViewEvent.CLOSE);

            return super.close();
         }


         @Override
         protected void configureShell(Shell p_NewShell)
         {
            p_NewShell.setText("Convert Timeseries + Shapefile to NetCDF");
            super.configureShell(p_NewShell);
         }


         @Override
         protected void createButtonsForButtonBar(Composite p_Parent)
         {
            // The OK_ID button is labelled Convert and is the default button, so Enter triggers
            // okPressed. The ampersands set the keyboard mnemonics.
            createButton(p_Parent, IDialogConstants.OK_ID, "C&onvert", true);
            createButton(p_Parent, IDialogConstants.CANCEL_ID, "&Cancel", false);
         }


         @Override
         protected Control createDialogArea(Composite p_Parent)
         {
            m_MainContainer = (Composite) super.createDialogArea(p_Parent);
            // Three columns per row: right-aligned label, stretching field, then a trailing help
            // icon, button or filler. Every row must fill exactly three cells, or the later rows
            // shift out of alignment.
            m_MainContainer.setLayout(new GridLayout(3, false));

            m_TimeseriesFileLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesFileLabel.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesFileLabel.setText("Timeseries File:");

            // Read-only: the timeseries path can only be changed through setTimeseriesFile, not
            // typed in by the user.
            m_TimeseriesFileText = new Text(m_MainContainer, SWT.BORDER | SWT.READ_ONLY);
            m_TimeseriesFileText.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            // Dummy label to provide empty space for layout reasons.
            new Label(m_MainContainer, SWT.NONE);

            m_ShapefileLabel = new Label(m_MainContainer, SWT.NONE);
            m_ShapefileLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            m_ShapefileLabel.setText("Shapefile:");

            // Read-only as well. Its value comes from setShapefile, presumably in answer to the
            // browse event, and is never typed in.
            m_ShapefileText = new Text(m_MainContainer, SWT.BORDER | SWT.READ_ONLY);
            m_ShapefileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            m_ShapefileBrowseButton = new Button(m_MainContainer, SWT.NONE);
            m_ShapefileBrowseButton.setText("&Browse...");

            m_JoinAttributeLabel = new Label(m_MainContainer, SWT.NONE);
            m_JoinAttributeLabel.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            m_JoinAttributeLabel.setText("Join Attribute:");

            // A read-only combo lets the user pick only from the attribute list supplied by
            // setJoinAttributes.
            m_JoinAttributeCombo = new Combo(m_MainContainer, SWT.READ_ONLY);
            m_JoinAttributeCombo.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            m_JoinAttributeHelpLabel = new Label(m_MainContainer, SWT.NONE);
            m_JoinAttributeHelpLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            m_JoinAttributeHelpLabel.setImage(ResourceManager
                .getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

            separatorLabel = new Label(m_MainContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
            separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

            m_OutputNetcdfLabel = new Label(m_MainContainer, SWT.NONE);
            m_OutputNetcdfLabel.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            m_OutputNetcdfLabel.setText("Output NetCDF:");

            m_OutputNetcdfText = new Text(m_MainContainer, SWT.BORDER | SWT.READ_ONLY);
            m_OutputNetcdfText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            m_OutputNetcdfHelpLabel = new Label(m_MainContainer, SWT.NONE);
            m_OutputNetcdfHelpLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            m_OutputNetcdfHelpLabel.setImage(ResourceManager
                .getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

            m_TimeseriesVariableLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesVariableLabel.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesVariableLabel.setText("Timeseries Variable:");

            // These two fields, variable name and units, are the only free-text inputs in the
            // dialog.
            m_TimeseriesVariableText = new Text(m_MainContainer, SWT.BORDER);
            m_TimeseriesVariableText.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            m_TimeseriesVariableHelpLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesVariableHelpLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesVariableHelpLabel.setImage(ResourceManager
                .getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

            m_TimeseriesVariableUnitsLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesVariableUnitsLabel.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesVariableUnitsLabel.setText("Units:");

            m_TimeseriesVariableUnitsText = new Text(m_MainContainer, SWT.BORDER);
            m_TimeseriesVariableUnitsText.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            m_TimeseriesVariableUnitsHelpLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesVariableUnitsHelpLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesVariableUnitsHelpLabel.setImage(ResourceManager
                .getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

            m_TimeseriesReferenceDateLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesReferenceDateLabel.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesReferenceDateLabel.setText("Start Timestamp:");

            // Nested composite so that the date picker, time picker and UTC label share the single
            // middle cell. The zero margins keep its edges in line with the fields above.
            m_TimeseriesReferenceDateComposite = new Composite(m_MainContainer, SWT.NONE);
            m_TimeseriesReferenceDateComposite
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
            GridLayout gl_composite = new GridLayout(3, false);
            gl_composite.marginHeight = 0;
            gl_composite.marginWidth = 0;
            m_TimeseriesReferenceDateComposite.setLayout(gl_composite);
            m_TimeseriesReferenceDateDate =
                new DateTime(m_TimeseriesReferenceDateComposite, SWT.DROP_DOWN | SWT.BORDER);
            m_TimeseriesReferenceDateTime =
                new DateTime(m_TimeseriesReferenceDateComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
            m_TimeseriesReferenceDateUTCLabel =
                new Label(m_TimeseriesReferenceDateComposite, SWT.NONE);

            // Shows the time zone in which the timestamp is read
            m_TimeseriesReferenceDateUTCLabel.setText("UTC");

            m_TimeseriesReferenceDateHelpLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesReferenceDateHelpLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesReferenceDateHelpLabel.setImage(ResourceManager
                .getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

            m_TimeseriesDatatypeLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesDatatypeLabel.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesDatatypeLabel.setText("Data Type:");

            m_TimeseriesDatatypeCombo = new Combo(m_MainContainer, SWT.READ_ONLY);
            m_TimeseriesDatatypeCombo.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            // Fills the combo from every NcDataType constant. The display text is the constant
            // name lower-cased and then capitalized (a constant FLOAT would show as "Float"). The
            // enum is stored under that text so getComboSelectionData can map a selection back to
            // the constant.
            for (NcDataType datatype : NetcdfVarCreator.NcDataType.values())
            {
               String displayValue = StringUtils.capitalize(datatype.toString().toLowerCase());
               m_TimeseriesDatatypeCombo.add(displayValue);
               m_TimeseriesDatatypeCombo.setData(displayValue, datatype);
            }

            m_TimeseriesDatatypeHelpLabel = new Label(m_MainContainer, SWT.NONE);
            m_TimeseriesDatatypeHelpLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
            m_TimeseriesDatatypeHelpLabel.setImage(ResourceManager
                .getPluginImage("gov.pelvovio.jem.everview.dataviewer.app", "icons/16-help.png"));

            // Called last, once every widget the listeners touch has been assigned.
            addListeners();

            return m_MainContainer;
         }


         @Override
         protected Point getInitialSize()
         {
            // Fixed initial shell size in pixels (width 600, height 400). It is not computed from
            // the content.
            return new Point(600, 400);
         }


         @Override
         protected void okPressed()
         {
            // super.okPressed() is not called, so pressing Convert does not close the dialog.
            // Whoever handles OK_PRESSED decides whether and when to close it.
            firePropertyChange(TimeseriesShapefileToNetCDFConverterViewEvent.OK_PRESSED);
         }
      };
   }


   @Override
   public Optional<String> getJoinAttribute()
   {
      // Returns the key stored with setData for the selected item, not the text shown in the
      // combo.
      return ViewUtil.getComboSelectionData(m_JoinAttributeCombo, String.class);
   }


   @Override
   public Optional<String> getOutputNetcdf()
   {
      return ViewUtil.getText(m_OutputNetcdfText);
   }


   @Override
   public Optional<String> getShapefile()
   {
      return ViewUtil.getText(m_ShapefileText);
   }


   @Override
   public Optional<NcDataType> getTimeseriesDatatype()
   {
      return ViewUtil.getComboSelectionData(m_TimeseriesDatatypeCombo, NcDataType.class);
   }


   @Override
   public Optional<String> getTimeseriesFile()
   {
      return ViewUtil.getText(m_TimeseriesFileText);
   }


   @Override
   public Optional<Date> getTimeseriesReferenceDate()
   {
      // Joins the calendar day from the date picker with the time of day from the time picker into
      // one Date. Both calendars use UTC so the fields are read and written in UTC, matching the
      // label. For example, a date value of day D at 00:00 and a time value of 14:30 on any day
      // give day D at 14:30:00. Milliseconds are left as in the date value.
      Calendar cal1 = Calendar.getInstance();
      cal1.setTimeZone(TimeZone.getTimeZone("UTC"));

      Calendar cal2 = Calendar.getInstance();
      cal2.setTimeZone(TimeZone.getTimeZone("UTC"));

      try
      {
         cal1.setTime(ViewUtil.getDate(m_TimeseriesReferenceDateDate));
         cal2.setTime(ViewUtil.getDate(m_TimeseriesReferenceDateTime));
      }
      catch (ParseException e)
      {
         // If either picker cannot be turned into a Date, the failure is logged and empty is
         // returned rather than a half-built timestamp.
         String message = String.format("Unable to parse date, time");
         log.error(message, e);

         return Optional.empty();
      }

      // Only hour, minute and second are copied from the time picker. Year, month and day stay
      // from the date picker.
      for (int field : new int[]
      { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND })
      {
         cal1.set(field, cal2.get(field));
      }

      return Optional.of(cal1.getTime());
   }


   @Override
   public Optional<String> getTimeseriesVariable()
   {
      return ViewUtil.getText(m_TimeseriesVariableText);
   }


   @Override
   public Optional<String> getTimeseriesVariableUnits()
   {
      return ViewUtil.getText(m_TimeseriesVariableUnitsText);
   }


   @Override
   public int open()
   {
      return super.open();
   }


   @Override
   public void setJoinAttribute(Optional<String> p_Selection)
   {
      // An empty Optional is passed on as null, which is what ViewUtil receives when there is no
      // selection.
      ViewUtil.setComboSelection(m_JoinAttributeCombo, p_Selection.orElse(null));
   }


   @Override
   public void setJoinAttributes(Map<String, String> p_Items, Optional<String> p_Selection)
   {
      // Clears the old items before rebuilding, so repeated calls replace the list instead of
      // appending to it.
      m_JoinAttributeCombo.removeAll();

      // Each map key is the value returned later by getJoinAttribute, and each map value is the
      // text the user sees. The combo order follows the map's iteration order. If two keys share
      // the same display text, the later setData wins, so both items return that later key.
      for (Entry<String, String> entry : p_Items.entrySet())
      {
         String item = entry.getKey();
         String displayValue = entry.getValue();

         m_JoinAttributeCombo.add(displayValue);
         m_JoinAttributeCombo.setData(displayValue, item);
      }

      // The selection is applied after the items exist, because the combo can only select an entry
      // it already holds.
      setJoinAttribute(p_Selection);
   }


   @Override
   public void setOutputNetcdf(String p_Contents)
   {
      ViewUtil.setText(m_OutputNetcdfText, p_Contents);
   }


   @Override
   public void setShapefile(String p_Contents)
   {
      ViewUtil.setText(m_ShapefileText, p_Contents);
   }


   @Override
   public void setTimeseriesDatatype(Optional<NcDataType> p_Selection)
   {
      ViewUtil.setComboSelection(m_TimeseriesDatatypeCombo, p_Selection.orElse(null));
   }


   @Override
   public void setTimeseriesFile(String p_Contents)
   {
      ViewUtil.setText(m_TimeseriesFileText, p_Contents);
   }


   @Override
   public void setTimeseriesReferenceDate(Date p_Date)
   {
      // The same Date goes to both pickers: the date widget shows its calendar day and the time
      // widget shows its time of day. getTimeseriesReferenceDate recombines them.
      ViewUtil.setDateTime(m_TimeseriesReferenceDateDate, p_Date);
      ViewUtil.setDateTime(m_TimeseriesReferenceDateTime, p_Date);
   }


   @Override
   public void setTimeseriesReferenceDateEnabled(boolean p_IsEnabled)
   {
      // Toggles both pickers together so the date and time cannot be edited separately. The UTC
      // label and help icon stay active either way.
      m_TimeseriesReferenceDateDate.setEnabled(p_IsEnabled);
      m_TimeseriesReferenceDateTime.setEnabled(p_IsEnabled);
   }


   @Override
   public void setTimeseriesVariable(String p_Contents)
   {
      ViewUtil.setText(m_TimeseriesVariableText, p_Contents);
   }


   @Override
   public void setTimeseriesVariableUnits(String p_Contents)
   {
      ViewUtil.setText(m_TimeseriesVariableUnitsText, p_Contents);
   }
}
