/*
 * Pairs a data model with the WorldWind model of the same globe section, rejecting null models and
 * mismatched section IDs at construction. Listener registration is forwarded to both models, so
 * one listener receives property changes from either, and the getters return the stored models
 * themselves.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IModelStateIOModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;

import java.beans.PropertyChangeListener;

public class ModelStateIOModel extends AbstractEverVIEWModel
		implements IModelStateIOModel {

	private final IDataModel m_DataModel;
	private final IWorldWindModel m_WorldWindModel;


	public ModelStateIOModel(IDataModel p_DataModel, IWorldWindModel p_WorldWindModel) {
		m_DataModel = Preconditions.checkNotNull(p_DataModel);
		m_WorldWindModel = Preconditions.checkNotNull(p_WorldWindModel);

		// Check that models match
		Preconditions.checkState(
				m_DataModel.getSectionID().equals(m_WorldWindModel.getSectionID()),
				"Globe section IDs do not match (%s vs. %s)",
				m_DataModel.getSectionID(),
				m_WorldWindModel.getSectionID());
	}


	@Override
	public void addPropertyChangeListener(PropertyChangeListener p_Listener) {
		// The same listener is added to both models, so it can receive events from either source.
		m_DataModel.addPropertyChangeListener(p_Listener);
		m_WorldWindModel.addPropertyChangeListener(p_Listener);
	}


	@Override
	public IDataModel getDataModel() {
		return m_DataModel;
	}


	@Override
	public IWorldWindModel getWorldWindModel() {
		return m_WorldWindModel;
	}

}
