/*
 * Keeps the current date index of data models in step when they share a date sync channel, as a
 * single shared listener. Models are registered with add and remove, and property-change events
 * from them reach handleDataModelEvent. A date-index change on one model is pushed out to the
 * other valid, temporal models on its channel. A model that becomes ready or joins a channel
 * instead takes its index from the others. Each model's dates are cached as epoch milliseconds in
 * m_Dates and dropped on reset or on leaving all channels. A per-channel flag stops the changes
 * made during a push from starting another push.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncType;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DateSyncManager extends AbstractManager {

   /**
    * Search and return the index of the closest value in a already sorted 1D array of values
    *
    * @throws IndexOutOfBoundsException
    */
   private static Integer getClosestIndex(List<Long> p_Values, long p_Value) {
      // Accepts lists sorted either ascending or descending. For example, [10, 20, 30, 40] with 27
      // gives 20 and 30 as neighbours, 30 is nearer (3 against 7), so index 2. An exact tie goes
      // to the larger of the two values.
      Preconditions.checkNotNull(p_Values, "Invalid value provided. Null is not allowed.");
      Preconditions.checkArgument(p_Values.size() > 0, "Invalid values provided. Size is empty.");

      int startIndex = 0;
      int endIndex = p_Values.size();

      // Array may be sorted ascending or descending
      double firstVal = p_Values.get(0);
      // The first and last elements fix the sort direction and the range, so a value outside the
      // range is answered without searching.
      double lastVal = p_Values.get(endIndex - 1);

      // Short-circuit if target reference value is less than min
      if (p_Value < Math.min(firstVal, lastVal)) {
         // Below the minimum: the smaller end is index 0 when ascending and the last index when
         // descending.
         if (Double.compare(firstVal, lastVal) < 0) return 0;
         return endIndex - 1;
      }
      
      // Short-circuit if target reference value is greater than max
      else if (p_Value > Math.max(firstVal, lastVal)) {
         if (Double.compare(firstVal, lastVal) < 0) return endIndex - 1;
         return 0;
      }

      // Equal end values count as descending here.
      Boolean ascending = firstVal < lastVal;

      // Compute the middle index
      int high = endIndex - 1;
      int low = 0;
      // Each pass compares mid with its neighbour in the sort direction. The region narrows until
      // one pair brackets the value.
      int mid = (high - low) / 2 + low;

      // Divide region in half until start and end indices are same or next to each other
      while (low < high && mid != high) {

         // Compute current indexed reference value
         mid = (high - low) / 2 + low;

         // The long target is compared with the unboxed list element, so an exact match returns at
         // once.
         if (p_Value == p_Values.get(mid)) {
            return mid;
         }
         else if (p_Value == p_Values.get(mid + 1)) {
            return mid + 1;
         }
         else {
            // Here, the search will depend on whether current value is less than or greater than
            // the current index value. Additionally, since the 'next' index may be either-or
            // depending on array sorting, we must ensure that we always pick the correct 'next' 
            // index depending on sort, hence minor (more messy) code duplication
            if (p_Value < p_Values.get(mid)) {
               // no change to low, decrease high, if ascending
               if (ascending) {
                  high = mid;
               }
               // no change to high, increase low if descending
               else {
                  low = mid + 1;
               }
               mid = (high - low) / 2 + low;
            }
            else if (p_Value > p_Values.get(mid + (ascending ? 1 : -1))) {
               // no change to high, increase low if ascending
               if (ascending) {
                  low = mid + 1;
               }
               // no change to low, decrease high if descending
               else {
                  high = mid;
               }
               mid = (high - low) / 2 + low;
            }
            else {
               // The value lies between mid and its neighbour in the sort direction, so the nearer
               // of the two is returned.
               double value0 = p_Values.get(mid);
               double value1 = p_Values.get(mid + (ascending ? 1 : -1));
   
               // Min and max of the two values that surround p_Value
               double valueMin = Math.min(value0, value1);
               double valueMax = Math.max(value0, value1);
   
               // Ensure p_Value is within min-max range
               if (p_Value >= valueMin && p_Value <= valueMax) {
                  // Return the index of the one that is closest to p_Value
                  double value = Double.NaN;
                  double diffFromMin = p_Value - valueMin;
                  double diffFromMax = valueMax - p_Value;
                  if (diffFromMin < diffFromMax) {
                     value = valueMin;
                  }
                  else {
                     value = valueMax;
                  }
                  
                  // If value is equal to mid-value, then the lower index was closest
                  if (value == value0) {
                     return mid;
                  }
                  else {
                     return mid + (ascending ? 1 : -1);
                  }
               }
            }
         }
      }

      // Algorithm will still run through until the target reference value is found. This may not
      // necessarily be the value we're looking for. If the value isn't found, we must return the 
      // index associated with the delta of start and end refs closest to the target value.
      // -------------------------------------------------------------------------------------------
      
      /*
       * This code will not be reached if an exact value can be found, or if either end of the
       * array is the closest.
       */
      
      double value0 = p_Values.get(mid);
      // After the loop, mid and its neighbour in sort direction are expected to bracket the value.
      // Otherwise checkState throws IllegalStateException.
      double value1 = p_Values.get(mid + (ascending ? 1 : -1));

      // Min and max of the two values that surround p_Value
      double valueMin = Math.min(value0, value1);
      double valueMax = Math.max(value0, value1);

      // Ensure p_Value is within min-max range
      Preconditions.checkState(p_Value >= valueMin && p_Value <= valueMax, "Value is not between min and max.");
      
      
      // Return the index of the one that is closest to p_Value
      double value = Double.NaN;
      double diffFromMin = p_Value - valueMin;
      double diffFromMax = valueMax - p_Value;
      if (diffFromMin < diffFromMax) {
         value = valueMin;
      }
      else {
         value = valueMax;
      }
      
      // If value is equal to mid-value, then the lower index was closest
      if (value == value0) {
         return mid;
      }
      else {
         return mid + (ascending ? 1 : -1);
      }
   }

   /**
    * Created eagerly, so every caller of getInstance shares the same model set, date cache and
    * channel flags.
    */
   private static final DateSyncManager INSTANCE = new DateSyncManager();

   synchronized static DateSyncManager getInstance() {
      return INSTANCE;
   }

   private static boolean isAbsoluteSynchronization() {
      // Reads the preference on every call, so a change to the sync type affects the next event
      // without re-registering models.
      return Objects.equal(Pref.DATE_SYNCHRONIZATION_TYPE.getString(),
                           DateSyncType.ABSOLUTE.toString());
   }

   /**
    * Registered models. getModels filters these per channel at each event.
    */
   private final Set<IDataModel> m_DataModels = Sets.newHashSet();
   /**
    * Per-channel re-entrancy flag. A concurrent map is used, so the guard entries are looked up
    * and written through a map that allows concurrent access.
    */
   private final Map<DateSyncChannel, Boolean> m_DateIndexSyncFlag;
   /**
    * Cached dates per model, as epoch milliseconds. Filled lazily by addDatesToMap, so a model
    * appears here only once it is valid, temporal and has been on a channel.
    */
   private final Map<IDataModel, List<Long>> m_Dates = Maps.newHashMap();

   private DateSyncManager() {
      super();
      m_DateIndexSyncFlag = Maps.newConcurrentMap();
   }

   void add(IDataModel p_DataModel) {
      // Listening starts before the model joins the set. Events handled in the meantime see no
      // change in sync targets.
      startListening(p_DataModel);
      m_DataModels.add(p_DataModel);
   }

   private void addDatesToMap(IDataModel p_Model) {

      // Existing entries are kept, so the cache is refreshed only after handleModelDataReset or a
      // move to NO_CHANNEL removes it.
      if (m_Dates.containsKey(p_Model) || !p_Model.isValid() ||
         !p_Model.getDataAccess().hasTemporalData()) {
         return;
      }

      // Lists.transform returns a lazy view, so each time lookup calls Date.getTime on the model's
      // date list.
      m_Dates.put(p_Model,
                  Lists.transform(p_Model.getDataAccess().getDateListAsDates(),
                                  Date::getTime));
   }

   private ImmutableSet<IDataModel> getModels(final DateSyncChannel p_Channel) {

      // Takes an immutable snapshot, so callers can change their copy while iterating. isValid is
      // checked before getDataAccess, so invalid models are never asked for data access.
      return ImmutableSet.copyOf(Sets.filter(m_DataModels,
                                             new Predicate<IDataModel>() {
            @Override
            public boolean apply(IDataModel p_Model) {
               boolean sameChannel =
                  Objects.equal(p_Model.getDateSyncChannel(),
                                p_Channel);

               boolean isValid = p_Model.isValid();

               boolean isTemporal =
                  isValid && p_Model.getDataAccess().hasTemporalData();

               boolean include = sameChannel && isValid && isTemporal;

               return include;
            }
         }));
   }

   private void handleDataModelEvent(PropertyChangeEvent p_Event) {

      DataModelEvent event = null;

      try {
         // Property names that are not DataModelEvent constants make valueOf throw. They are only
         // logged when debugging and are otherwise ignored.
         event = DataModelEvent.valueOf(p_Event.getPropertyName());
      } catch (IllegalArgumentException e) {
         if (Debug.debug()) {
            log.debug(String.format("%s is not a handled property.",
                                    p_Event.getPropertyName()));
         }
      }

      if (event != null) {
         switch (event) {

            case DATA_READY:
               // The cast cannot fail here because propertyChange only forwards events whose
               // source is an IDataModel.
               handleModelDataReady(IDataModel.class.cast(p_Event.getSource()));
               break;
            case DATA_RESET:
               handleModelDataReset(IDataModel.class.cast(p_Event.getSource()));
               break;
            case DATE_INDEX_CHANGED:
               handleModelDateIndex(IDataModel.class.cast(p_Event.getSource()));
               break;
            case DATE_SYNC_CHANNEL:
               handleModelDateSyncChannel(IDataModel.class.cast(p_Event.getSource()));
               break;

            // Explicitly unhandled:
            case CACHE_OVERRIDE:
            case DATA_LOADED:
            case DATA_TILING_CHANGED:
            case IDENTIFY_LIST_CHANGED:
            case IDENTIFY_LIST_SYNC:
            case IDENTIFY_OBJECT_TEMP_CHANGED:
            case IDENTIFY_OBJECTS_ADDED:
            case IDENTIFY_OBJECTS_SET:
            case INDICATOR_ADDED:
            case INDICATOR_LIST_CHANGED:
            case INDICATOR_REMOVED:
            case LOCATION_CENTERED:
            case MODE_CHANGED:
            case SHAPEFILE_MODEL_SELECTED:
            case SHAPEFILE_MODELS_ADDED:
            case SHAPEFILE_MODELS_REMOVED:
            case VIEW_SYNC_CHANNEL_CHANGED:
               break;
            default:
               log.warn(String.format("Unhandled event type: %s", event));
               break;
         }
      }
   }

   private void handleModelDataReady(IDataModel p_Model) {

      if (p_Model.isValid()) {
         // A newly ready model is aligned with its channel in the same way as a model that has
         // just joined a channel.
         handleModelDateSyncChannel(p_Model);
      }
   }

   private void handleModelDataReset(IDataModel p_Model) {

      // Drops the cached dates so addDatesToMap rebuilds them from the reset data.
      m_Dates.remove(p_Model);
   }

   private void handleModelDateIndex(IDataModel p_Model) {

      DateSyncChannel dateSyncChannel = p_Model.getDateSyncChannel();

      // Leaving every channel also drops the cached dates, so they are rebuilt if the model joins
      // a channel again.
      if (Objects.equal(dateSyncChannel, DateSyncChannel.NO_CHANNEL)) {
         m_Dates.remove(p_Model);
         return;
      }

      if (!p_Model.isValid() || !p_Model.getDataAccess().hasTemporalData()) {
         return;
      }

      // Skip if this channel is already being synchronized
      if (!m_DateIndexSyncFlag.containsKey(dateSyncChannel) ||
          !m_DateIndexSyncFlag.get(dateSyncChannel)) {
         // The flag is set before any other model is changed. Date-index events on this channel
         // that arrive before it is cleared return at the else branch, so the updates made below
         // are not pushed out again.
         m_DateIndexSyncFlag.put(dateSyncChannel, true);
      }
      else {
         return;
      }

      addDatesToMap(p_Model);

      Set<IDataModel> models = Sets.newHashSet(getModels(dateSyncChannel));
      models.remove(p_Model);

      if (models.isEmpty()) {
         m_DateIndexSyncFlag.put(dateSyncChannel, false);
         return;
      }

      Integer currentDateIndex = p_Model.getCurrentDateIndex();
      ImmutableList<Date> dateListAsDates =
         p_Model.getDataAccess().getDateListAsDates();
      // The source model's current date, in milliseconds, is the target for absolute sync.
      Date date = dateListAsDates.get(currentDateIndex);
      long dateTime = date.getTime();

      boolean isAbsoluteSyncEnabled = isAbsoluteSynchronization();

      for (IDataModel model : models) {
         List<Long> dateList = m_Dates.get(model);
         // Absolute sync picks the nearest time in each target's dates. Relative sync copies the
         // index, clamped to the target's last index: source index 7 and a target with 5 dates
         // gives min(7, 4) = 4.
         int dateIndex =
            (isAbsoluteSyncEnabled ?
             getClosestIndex(dateList, dateTime) :
             Math.min(currentDateIndex, dateList.size() - 1));

         // Setting an unchanged index is skipped.
         if (Objects.equal(model.getCurrentDateIndex(), dateIndex)) {
            continue;
         }

         model.setCurrentDateIndex(dateIndex);
      }

      // Cleared here, and on the early return when no other model is on the channel. The other
      // early returns above the loop happen before the flag is set.
      m_DateIndexSyncFlag.put(dateSyncChannel, false);
   }

   private void handleModelDateSyncChannel(IDataModel p_Model) {

      DateSyncChannel dateSyncChannel = p_Model.getDateSyncChannel();

      if (Objects.equal(dateSyncChannel, DateSyncChannel.NO_CHANNEL)) {
         m_Dates.remove(p_Model);
         return;
      }

      if (!p_Model.isValid() || !p_Model.getDataAccess().hasTemporalData()) {
         return;
      }

      addDatesToMap(p_Model);

      //
      // Get models with the same date sync channel
      // and that are temporal and not the initialize model
      //

      Set<IDataModel> models = Sets.newHashSet(getModels(dateSyncChannel));
      models.remove(p_Model);

      if (models.isEmpty()) {
         return;
      }

      //
      // Collect the current dates of the other models
      //

      List<Long> dates = Lists.newArrayList();
      // In relative mode, the index used is the one from whichever model the loop below visits
      // last.
      Integer currentDateIndex = 0;

      for (IDataModel model : models) {

         currentDateIndex = model.getCurrentDateIndex();

         ImmutableList<Date> dateListAsDates =
            model.getDataAccess().getDateListAsDates();

         Date date = dateListAsDates.get(currentDateIndex);
         dates.add(Long.valueOf(date.getTime()));
      }

      //
      // Find out which index should be used
      //

      Collections.sort(dates);

      // Counts each current date, with the most frequent first. For example, others on dates A, A
      // and B give A, and absolute sync then picks p_Model's date nearest to A.
      ImmutableMultiset<Long> dateSet =
         Multisets.copyHighestCountFirst(HashMultiset.create(dates));

      List<Long> dateList = m_Dates.get(p_Model);
      boolean isAbsoluteSyncEnabled = isAbsoluteSynchronization();

      // The set is built from at least one date, because models is not empty here, so next()
      // always has an element.
      Long dateTime = dateSet.iterator().next();
      int dateIndex =
         (isAbsoluteSyncEnabled ?
          getClosestIndex(dateList, dateTime) :
          Math.min(currentDateIndex, dateList.size() - 1));

      if (Objects.equal(p_Model.getCurrentDateIndex(), dateIndex)) {
         return;
      }

      p_Model.setCurrentDateIndex(dateIndex);
   }

   @Override
   public void propertyChange(PropertyChangeEvent p_Event) {
      Object s = p_Event.getSource();

      if (s instanceof IDataModel) {

         //
         // DataModel has triggered an event
         //

         handleDataModelEvent(p_Event);
      }
   }

   void remove(IDataModel p_DataModel) {
      stopListening(p_DataModel);
      m_DataModels.remove(p_DataModel);
   }

   @Override
   public String toString() {
      // firstNonNull falls back to an empty list when printing the registered models.
      return MoreObjects.toStringHelper(this)
         .add("dataModels", Arrays.toString(MoreObjects
                                               .firstNonNull(m_DataModels,
                                                             Lists.newArrayList())
                                               .toArray()))
         .toString();
   }
}
