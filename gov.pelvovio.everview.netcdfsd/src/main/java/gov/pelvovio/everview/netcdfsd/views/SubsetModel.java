/*
 * Holds the subset request built in the view: an area box, a date range, data-value and seasonal
 * rule sets, and the selected grids. Each constraint is an anonymous subclass whose mutators call
 * the superclass first and then fireUpdates. So any change, including a rule save or load,
 * recomputes the status text and sends a "changed" property event to listeners. Validity depends
 * only on the area and date constraints.
 */
package gov.pelvovio.everview.netcdfsd.views;

import gov.pelvovio.everview.netcdfsd.constraints.DataValueConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueRule;
import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.RectangularConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalRule;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;

import java.util.Date;
import java.util.List;

import ucar.nc2.dt.GridDatatype;

// Track data modifications: every change to a constraint or to the grid
// selection refreshes the status message and notifies listeners.
public class SubsetModel
        extends
            PropertyChangeListenable {

    /**
     * The base class stores the new value before fireUpdates runs, so the validity check sees the
     * updated bounds.
     */
    protected final RectangularConstraint areaConstraint = new RectangularConstraint() {

        @Override
        public void setArea(Double minX, Double maxX, Double minY, Double maxY) {

            super.setArea(minX, maxX, minY, maxY);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void setMaxX(Double maxX) {

            super.setMaxX(maxX);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void setMaxY(Double maxY) {

            super.setMaxY(maxY);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void setMinX(Double minX) {

            super.setMinX(minX);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void setMinY(Double minY) {

            super.setMinY(minY);
            SubsetModel.this.fireUpdates(this);
        }
    };

    /**
     * Rule edits, loads and saves all notify listeners, but these rules never affect isValid or
     * the status text.
     */
    protected final DataValueConstraint dataValueConstraint = new DataValueConstraint() {

        @Override
        public void addRule(DataValueRule rule) {

            super.addRule(rule);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void loadSavedRules(String filePath)
                throws Exception {

            super.loadSavedRules(filePath);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void removeRule(Integer index) {

            super.removeRule(index);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void save(String filePath)
                throws Exception {

            super.save(filePath);
            SubsetModel.this.fireUpdates(this);
        }

    };

    /**
     * Empty when the model is valid, newline-terminated problem lines when not, and null after
     * init until the next update.
     */
    protected String errorText;

    /**
     * Null until setGridSelection is called; the caller's list is kept by reference.
     */
    protected List<GridDatatype> gridSelection;
    protected final SeasonalConstraint seasonalConstraint = new SeasonalConstraint() {

        @Override
        public void addRule(SeasonalRule rule) {

            super.addRule(rule);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void loadSavedRules(String filePath)
                throws Exception {

            super.loadSavedRules(filePath);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void removeRule(Integer index) {

            super.removeRule(index);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void save(String filePath)
                throws Exception {

            super.save(filePath);
            SubsetModel.this.fireUpdates(this);
        }
    };

    /**
     * Setting either end fires an update, so the date check in fireUpdates runs on every change.
     */
    protected final DateRangeConstraint timeConstraint = new DateRangeConstraint() {

        /** {@inheritDoc} */
        @Override
        public void setEnd(Date endDate) {

            super.setEnd(endDate);
            SubsetModel.this.fireUpdates(this);
        }

        @Override
        public void setStart(Date startDate) {

            super.setStart(startDate);
            SubsetModel.this.fireUpdates(this);
        }

    };

    /**
     * isValid fails only when the area or date check fails, so the else branch always appends at
     * least one line. With both failing, errorText holds both messages, each ending in a newline.
     */
    protected void fireUpdates(Object updatedComponent) {

        if (isValid()) {
            errorText = "";
        } else {
            final StringBuilder errString = new StringBuilder();
            if (!areaConstraint.isValid()) {
                errString.append("Min > max for one of the area boundaries\n");
            }

            if (!timeConstraint.isValid()) {
                errString.append("An invalid date has been selected\n");
            }

            errorText = errString.toString();
        }
        notifyObservers(updatedComponent);
    }

    public DataValueConstraint getDataValueConstraint() {

        return dataValueConstraint;
    }

    public DateRangeConstraint getDateRangeConstraint() {

        return timeConstraint;
    }

    public synchronized List<GridDatatype> getGridSelection() {

        return gridSelection;
    }

    public RectangularConstraint getRectangularConstraint() {

        return areaConstraint;
    }

    public SeasonalConstraint getSeasonalConstraint() {

        return seasonalConstraint;
    }

    public String getStatusMessage() {

        return errorText;
    }

    /**
     * Only the area and date constraints are reset. The data-value and seasonal rules are not
     * touched here, and no event is fired.
     */
    public void init() {

        timeConstraint.init();
        areaConstraint.init();
        errorText = null;
        gridSelection = null;
    }

    public boolean isValid() {

        if (areaConstraint.isValid() && timeConstraint.isValid()) {
            return true;
        }

        return false;
    }

    private void notifyObservers(Object p_UpdatedComponent) {

        // A fresh Object as the old value is never equal to the new value, so
        // PropertyChangeSupport never drops the event as unchanged. Listeners read the changed
        // component from the new value.
        m_PropertyChangeSupport.firePropertyChange("changed", new Object(), p_UpdatedComponent);
    }

    /**
     * The event fires while this object's lock is still held, so listeners run inside the
     * synchronized section. The new list itself is passed as the changed component.
     */
    public synchronized void setGridSelection(List<GridDatatype> gridList) {

        gridSelection = gridList;
        fireUpdates(gridSelection);
    }

}
