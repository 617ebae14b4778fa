/*
 * Tracks the data models that take part in animation, with animation data for each model, plus a
 * global mode and speed. A model must be added before update can replace its data. The mode and
 * speed setters notify listeners only when the value actually changes, and they pass the new value
 * with the event.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.everview.dataviewer.eventproperty.AnimationModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IAnimationModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationData;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Controlling class for the behavior of animating data models
 */
public class AnimationModel extends AbstractEverVIEWModel implements IAnimationModel {

	/**
	 * A Hashtable, so a null model or null data is rejected with NullPointerException.
	 */
	private final Map<IDataModel, AnimationData> m_DataModels;
	private AnimationMode m_Mode;
	private Float m_Speed;


	/**
	 * Constructor for AnimationModel
	 */
	public AnimationModel() {
		m_Mode = AnimationMode.DISABLED;
		m_Speed = 1F;
		m_DataModels = new Hashtable<>();

		log.setLevel(Level.INFO);
	}


	@Override
	public void add(IDataModel p_Model) {
		// Adding a model that is already present resets its data to an empty list.
		m_DataModels.put(p_Model, new AnimationData(Collections.emptyList()));
	}


	@Override
	public ImmutableMap<IDataModel, AnimationData> getAnimationData() {
		// Returns a snapshot, so later add, remove or update calls do not show up in it.
		return ImmutableMap.copyOf(m_DataModels);
	}


	@Override
	public AnimationMode getMode() {
		return m_Mode;
	}


	@Override
	public Float getSpeed() {
		return m_Speed;
	}


	@Override
	public void remove(IDataModel p_Model) {
		m_DataModels.remove(p_Model);
	}


	@Override
	public void setMode(AnimationMode p_Mode) {
		if(Debug.debug()) {
			log.debug("New animation mode: " + p_Mode);
		}
		if(m_Mode != p_Mode) {
			m_Mode = p_Mode;
			firePropertyChange(AnimationModelEvent.MODE_CHANGED, m_Mode);
		}
	}


	@Override
	public void setSpeed(Float p_Speed) {
		// Speed must lie in (0, 100]. For example, 0.5 and 100 pass, while 0 and 100.5 throw
		// IllegalArgumentException. A null argument fails when it is unboxed.
		Preconditions.checkArgument(p_Speed > 0 && p_Speed <= 100, "Invalid speed value.");
		if(m_Speed.equals(p_Speed)) {
			return;
		}

		m_Speed = p_Speed;
		firePropertyChange(AnimationModelEvent.SPEED_CHANGED, m_Speed);
	}


	@Override
	public void update(IDataModel p_Model, AnimationData p_Data) {
		// Throws IllegalStateException for a model that was not first passed to add.
		Preconditions.checkState(m_DataModels.containsKey(p_Model), "Model has not been added to the list.");
		m_DataModels.put(p_Model, p_Data);
	}
}
