/*
 * Holds an immutable description of one batch entry: a file path, an optional alias, the chosen
 * data variable among a list of names, an optional date list with its formatted strings and an
 * index range into it, a section ID, a tiling flag, an optional data range and an optional color
 * ramp. Instances are made only through the nested Builder, whose setters check each value as it
 * arrives. build() hands the builder to the private constructor, which runs validate(), fills in
 * empty lists when there are no dates and falls back to the tiling preference. The two builderFrom
 * methods seed a builder from an existing entry or from a data model, copying each field in its
 * own try block so that a rejected field is logged and skipped rather than ending the copy. The
 * date list must be set before a date index range, because setting the list resets the range to
 * cover every date.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.model.interfaces.IBuilder;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;

import ucar.ma2.MAMath;

/**
 * Extends AbstractEverVIEWModel, whose validateModel() runs before this class's own checks.
 */
public class BatchEntry extends AbstractEverVIEWModel implements IBatchEntry {

    private final ColorRamp m_ColorRamp;
    private final MAMath.MinMax m_DataRange;
    private final String m_DatasetAlias;
    private final String m_DataVariableName;
    private final ImmutableList<String> m_DataVariableNames;
    /**
     * Inclusive bounds into m_DateList; the constructor forces both to 0 when there is no temporal
     * data.
     */
    private final int m_DateIndexEnd;
    /**
     * Holds 0 to n-1 for an n-date list, and hasTemporalData() tests whether it is empty.
     */
    private final ImmutableList<Integer> m_DateIndexList;
    private final int m_DateIndexStart;
    private final ImmutableList<Date> m_DateList;
    /**
     * Parallel to m_DateList: element i is the text for date i, and the constructor rejects
     * differing sizes.
     */
    private final ImmutableList<String> m_DateStringsList;
    private final String m_FilePath;
    /**
     * Used for ordering and display only; equals and hashCode ignore it.
     */
    private final int m_SectionID;
    /**
     * Never null after construction, because the constructor falls back to the tiling preference.
     */
    private final Boolean m_TilingEnabled;

    /**
     * Collects values for a BatchEntry, and each with-method returns the same builder for
     * chaining. build() may follow any subset of the setters, with the final required-field checks
     * left to validate().
     */
    public static class Builder implements IBuilder<IBatchEntry> {

        private ColorRamp m_bColorRamp;
        private MAMath.MinMax m_bDataRange;
        private String m_bDatasetAlias;
        private String m_bDataVariableName;
        private ImmutableList<String> m_bDataVariableNames;
        /**
         * Start and end stay 0 until withDateList or withDateIndexRange sets them.
         */
        private int m_bDateIndexEnd;
        /**
         * Set only by the private withDateList overload, which derives it from the date list size.
         */
        private ImmutableList<Integer> m_bDateIndexList;
        private int m_bDateIndexStart;
        private ImmutableList<Date> m_bDateList;
        private ImmutableList<String> m_bDateStringsList;
        private String m_bFilePath;
        /**
         * Defaults to 0 when withSectionID is never called.
         */
        private int m_bSectionID;
        /**
         * Left null unless withTilingEnabled is called, which lets the constructor apply the
         * preference instead.
         */
        private Boolean m_bTilingEnabled;

        /**
         * Each call builds a new entry from the builder's current state, and a failed check
         * surfaces here as an exception from validate() or the constructor.
         */
        @Override
        public IBatchEntry build() {
            return new BatchEntry(this);
        }

        /**
         * Checks the fields every entry needs and throws NullPointerException or
         * IllegalStateException on the first failure. Alias, color ramp, data range and section ID
         * are not required here.
         */
        private void validate() {

            //
            // data variable name
            //
            Preconditions.checkNotNull(
                m_bDataVariableName,
                "Data variable name must be specified."
            );

            // Only withVariable sets the name and the list, and it sets them together, so a
            // builder that skipped it fails the name check above first.
            Preconditions.checkNotNull(
                m_bDataVariableNames,
                "Data variable name list must be specified."
            );

            Preconditions.checkState(
                !m_bDataVariableNames.isEmpty(),
                "Data variable name list cannot be empty."
            );

            Preconditions.checkState(
                m_bDataVariableNames.contains(m_bDataVariableName),
                "Data variable is not in the list of data variables."
            );

            //
            // file path
            //
            Preconditions.checkNotNull(
                m_bFilePath,
                "File path must be specified."
            );

            Preconditions.checkState(
                m_bFilePath.length() > 0,
                "File path cannot be empty."
            );

            //
            // date lists and indexes
            //
            if ((m_bDateList != null) && !m_bDateList.isEmpty()) {
                // Index checks apply only when a non-empty date list was set, so a builder without
                // dates keeps both indexes at 0 and passes. With a 5-date list, a start of 5
                // throws IndexOutOfBoundsException with "Invalid start date index: 5, max: 4".
                Preconditions.checkElementIndex(
                    m_bDateIndexStart,
                    m_bDateList.size(),
                    String.format(
                        "Invalid start date index: %s, max: %s",
                        m_bDateIndexStart,
                        m_bDateList.size() - 1
                    )
                );

                Preconditions.checkElementIndex(
                    m_bDateIndexEnd,
                    m_bDateList.size(),
                    String.format(
                        "Invalid end date index: %s, max: %s",
                        m_bDateIndexEnd,
                        m_bDateList.size() - 1
                    )
                );
            }

        }

        /**
         * Rejects null with a NullPointerException, and builderFrom relies on this to leave an
         * absent ramp unset.
         */
        public Builder withColorRamp(final ColorRamp p_ColorRamp) {
            Preconditions.checkNotNull(
                p_ColorRamp,
                "Color ramp should not be null."
            );
            m_bColorRamp = p_ColorRamp;
            return this;
        }

        /**
         * Accepts null, which leaves the data range unset and makes getDataRange() empty.
         */
        public Builder withDataRange(final MAMath.MinMax p_DataRange) {
            m_bDataRange = p_DataRange;
            return this;
        }

        /**
         * Alias must be non-null, or NullPointerException, and non-empty, or
         * IllegalArgumentException.
         */
        public Builder withDatasetAlias(final String p_Alias) {
            Preconditions.checkNotNull(
                p_Alias,
                "Alias should not be null."
            );
            Preconditions.checkArgument(
                p_Alias.length() > 0,
                "Alias should not be empty."
            );
            m_bDatasetAlias = p_Alias;
            return this;
        }

        /**
         * Requires a date list to be set already, or it throws NullPointerException. Each index is
         * checked separately against [0, size), so with 10 dates (0, 9) and (3, 3) pass while (0,
         * 10) fails; start is not compared with end.
         */
        public Builder withDateIndexRange(
            final int p_DateIndexStart,
            final int p_DateIndexEnd
        ) {

            Preconditions.checkNotNull(
                m_bDateList,
                "Date list must be initialized first."
            );

            Preconditions.checkElementIndex(
                p_DateIndexStart,
                m_bDateList.size(),
                String.format(
                    "Invalid start date index: %s, max: %s",
                    p_DateIndexStart,
                    m_bDateList.size() - 1
                )
            );

            Preconditions.checkElementIndex(
                p_DateIndexEnd,
                m_bDateList.size(),
                String.format(
                    "Invalid end date index: %s, max: %s",
                    p_DateIndexEnd,
                    m_bDateList.size() - 1
                )
            );

            // Both values are stored only after both checks pass, so a failure keeps the previous
            // range.
            m_bDateIndexStart = p_DateIndexStart;
            m_bDateIndexEnd = p_DateIndexEnd;
            return this;
        }

        /**
         * Formats each date with the given formatter into a parallel string list, then hands both
         * lists to the private overload, which checks them and resets the index range to cover all
         * dates.
         */
        public Builder withDateList(
            final ImmutableList<Date> p_DateList,
            final DateFormat p_DateFormatter
        ) {

            Preconditions.checkNotNull(
                p_DateList,
                "Date list cannot be null."
            );

            Preconditions.checkNotNull(
                p_DateFormatter,
                "Date formatter cannot be null."
            );

            m_bDateList = p_DateList;

            final ImmutableList.Builder<String> dateStringsListBuilder = ImmutableList.builder();

            // Lists.transform gives a lazy view, and copying it into an ImmutableList applies the
            // formatter once per date right away, so the formatter is not kept afterwards.
            dateStringsListBuilder.addAll(
                Lists.transform(
                    p_DateList,
                    p_DateFormatter::format
                )
            );

            m_bDateStringsList = dateStringsListBuilder.build();

            // The overload reassigns both lists and builds the index list and range, and an empty
            // date list throws from inside it.
            withDateList(m_bDateList, m_bDateStringsList);

            return this;
        }

        /**
         * Used by the public overload and by the builderFrom copiers, which already hold formatted
         * strings. It needs a non-empty date list and a string list of the same size; for 4 dates
         * it builds indexes [0, 1, 2, 3] and sets start 0 and end 3, discarding any earlier range.
         */
        private Builder withDateList(
            final ImmutableList<Date> p_DateList,
            final ImmutableList<String> p_DatesAsStringsList
        ) {

            Preconditions.checkNotNull(
                p_DateList,
                "Date list cannot be null."
            );

            Preconditions.checkNotNull(
                p_DatesAsStringsList,
                "Date string list cannot be null."
            );

            // An empty date list is rejected with the message "Static data.", and the builderFrom
            // copiers catch this and log the dates as skipped.
            Preconditions.checkArgument(
                !p_DateList.isEmpty(),
                "Static data."
            );

            // For 3 dates and 2 strings this fails with "sizes do not agree: 3 vs 2", and no field
            // changes.
            Preconditions.checkArgument(
                p_DatesAsStringsList.size() == p_DateList.size(),
                "Date list and date string list sizes do not agree: %s vs %s",
                p_DateList.size(),
                p_DatesAsStringsList.size()
            );

            m_bDateList = p_DateList;
            m_bDateStringsList = p_DatesAsStringsList;

            final ImmutableList.Builder<Integer> dateIndexListBuilder = ImmutableList.builder();

            // A ContiguousSet over the closed-open range [0, size) yields each integer index in
            // ascending order.
            dateIndexListBuilder.addAll(
                ContiguousSet.create(
                    Range.closedOpen(
                        0,
                        p_DateList.size()
                    ),
                    DiscreteDomain.integers()
                )
            );

            m_bDateIndexList = dateIndexListBuilder.build();

            if (!p_DateList.isEmpty()) {
                // This reset is why withDateIndexRange must be called after withDateList and not
                // before.
                m_bDateIndexStart = 0;
                m_bDateIndexEnd = p_DateList.size() - 1;
            }

            return this;
        }

        /**
         * The path must be non-null and non-empty, the same rule validate() applies again at build
         * time.
         */
        public Builder withFilePath(final String p_FilePath) {
            Preconditions.checkNotNull(
                p_FilePath,
                "File path cannot be null."
            );
            Preconditions.checkArgument(
                p_FilePath.length() > 0,
                "File path cannot be empty."
            );
            m_bFilePath = p_FilePath;
            return this;
        }

        /**
         * Not range-checked here; validateModel later requires a value of 0 or more.
         */
        public Builder withSectionID(final int p_SectionID) {
            m_bSectionID = p_SectionID;
            return this;
        }

        /**
         * The primitive argument is boxed into the Boolean field, so once this is called the
         * preference fallback no longer applies.
         */
        public Builder withTilingEnabled(final boolean p_IsEnabled) {
            m_bTilingEnabled = p_IsEnabled;
            return this;
        }

        /**
         * The name must appear in the list, so for the list ["depth", "stage"] the name "flow" is
         * rejected with IllegalArgumentException and neither field changes.
         */
        public Builder withVariable(
            final String p_Variable,
            final ImmutableList<String> p_VariableNames
        ) {

            Preconditions.checkNotNull(
                p_Variable,
                "Data variable name cannot be null."
            );

            Preconditions.checkNotNull(
                p_VariableNames,
                "Data variable name list cannot be null."
            );

            Preconditions.checkArgument(
                !p_VariableNames.isEmpty(),
                "Data variable name list cannot be empty."
            );

            Preconditions.checkArgument(
                p_VariableNames.contains(p_Variable),
                "Data variable is not in the list of data variables."
            );

            m_bDataVariableName = p_Variable;
            m_bDataVariableNames = p_VariableNames;

            return this;
        }

    }

    /**
     * Returns an empty builder, and build() on it fails in validate() until withVariable and
     * withFilePath have both been called.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field of an existing entry into a new builder. Each field goes through its own
     * try block, so a value the setters reject is logged at info level and left at the builder
     * default while the other fields are still copied. The caller gets the builder back and can
     * adjust it before build().
     */
    public static Builder builderFrom(final IBatchEntry p_Entry) {

        final Logger logger = Logger.getLogger(
            Builder.class
        );

        final Builder builder = new Builder();

        try {
            builder.withFilePath(
                p_Entry.getFilePath()
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping file path: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("source", p_Entry)
                    .toString()
            );

        }

        try {
            // An absent or empty alias is not passed on, so it stays unset instead of failing the
            // setter's non-empty check and being logged.
            if (!Strings.isNullOrEmpty(
                p_Entry.getDatasetAlias().orElse(
                    null
                )
            )) {
                builder.withDatasetAlias(
                    p_Entry.getDatasetAlias().orElse(
                        null
                    )
                );
            }
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping alias: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("source", p_Entry)
                    .toString()
            );

        }

        try {
            builder.withVariable(
                p_Entry.getDataVariableName(),
                p_Entry.getDataVariableNames()
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping data variables: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("source", p_Entry)
                    .toString()
            );

        }

        try {
            builder.withSectionID(
                p_Entry.getSectionID()
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping section ID: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("source", p_Entry)
                    .toString()
            );

        }

        try {
            // The stored range is copied only after the date list succeeds, because the list
            // setter resets the range. If the list is rejected, the range step is skipped with it;
            // if only the range is rejected, the full range set by withDateList remains.
            builder.withDateList(
                p_Entry.getDateList(),
                p_Entry.getDateStringsList()
            );
            try {
                builder.withDateIndexRange(
                    p_Entry.getDateIndexStart(),
                    p_Entry.getDateIndexEnd()
                );
            } catch (final Exception exception) {

                final String message = String.format(
                    "Skipping date index range: %s",
                    exception.getMessage()
                );

                logger.info(
                    MoreObjects
                        .toStringHelper(message)
                        .add("source", p_Entry)
                        .toString()
                );

            }
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping date list: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("source", p_Entry)
                    .toString()
            );

        }

        try {
            builder.withTilingEnabled(
                p_Entry.isTilingEnabled()
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping tiling preference: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("source", p_Entry)
                    .toString()
            );

        }

        try {
            // An absent data range becomes null, which withDataRange accepts.
            builder.withDataRange(
                p_Entry.getDataRange().orElse(
                    null
                )
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping min, max data range: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("source", p_Entry)
                    .toString()
            );

        }

        try {
            // An absent color ramp becomes null, which withColorRamp rejects. The exception is
            // caught and logged, so the ramp stays unset.
            builder.withColorRamp(
                p_Entry.getColorRamp().orElse(
                    null
                )
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping color ramp: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("source", p_Entry)
                    .toString()
            );

        }

        return builder;
    }

    /**
     * Seeds a builder from a data model, which must report isValid(), or an
     * IllegalArgumentException is thrown before anything is copied. Fields are then copied with
     * the same per-field try blocks as the other overload, with the dates and data range read
     * through getDataAccess().
     */
    public static Builder builderFrom(final IDataModel p_Entry) {

        final Logger logger = Logger.getLogger(
            Builder.class
        );

        final Builder builder = new Builder();

        Preconditions.checkArgument(
            p_Entry.isValid(),
            MoreObjects
                .toStringHelper("Model is not valid.")
                .add("model", p_Entry)
                .toString()
        );

        try {
            builder.withFilePath(
                p_Entry.getFilePath()
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping file path: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("model", p_Entry)
                    .toString()
            );

        }

        try {
            // The model's alias is passed only when it is non-empty, so a missing alias leaves the
            // builder's alias unset.
            if (!Strings.isNullOrEmpty(
                p_Entry.getDatasetAlias()
            )) {
                builder.withDatasetAlias(
                    p_Entry.getDatasetAlias()
                );
            }
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping alias: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("model", p_Entry)
                    .toString()
            );

        }

        try {
            // The model gives one variable name, so the list holds only that name and the
            // membership check always passes for it.
            builder.withVariable(
                p_Entry.getDataVariableName(),
                ImmutableList.of(
                    p_Entry.getDataVariableName()
                )
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping data variable: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("model", p_Entry)
                    .toString()
            );

        }

        try {
            builder.withSectionID(
                p_Entry.getSectionID()
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping section ID: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("model", p_Entry)
                    .toString()
            );

        }

        try {
            builder.withDateList(
                p_Entry.getDataAccess().getDateListAsDates(),
                p_Entry.getDataAccess().getDateListAsStrings()
            );
            try {
                // The range spans every index in the model's date index list, so for 12 indexes it
                // is 0 to 11, the same range withDateList has just set when both lists have the
                // same length.
                builder.withDateIndexRange(
                    0,
                    p_Entry.getDataAccess().getDateIndexList().size() - 1
                );
            } catch (final Exception exception) {

                final String message = String.format(
                    "Skipping date index range: %s",
                    exception.getMessage()
                );

                logger.info(
                    MoreObjects
                        .toStringHelper(message)
                        .add("model", p_Entry)
                        .toString()
                );

            }
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping date list: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("model", p_Entry)
                    .toString()
            );

        }

        try {
            builder.withTilingEnabled(
                p_Entry.isTilingEnabled()
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping tiling preference: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("model", p_Entry)
                    .toString()
            );

        }

        try {
            // An absent data range becomes null, which withDataRange accepts.
            builder.withDataRange(
                p_Entry.getDataAccess().getDataRange().orElse(
                    null
                )
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping min, max data range: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("model", p_Entry)
                    .toString()
            );

        }

        try {
            // Passed straight through, so a null ramp from the model is rejected by withColorRamp,
            // logged and left unset.
            builder.withColorRamp(
                p_Entry.getColorRamp()
            );
        } catch (final Exception exception) {

            final String message = String.format(
                "Skipping color ramp: %s",
                exception.getMessage()
            );

            logger.info(
                MoreObjects
                    .toStringHelper(message)
                    .add("model", p_Entry)
                    .toString()
            );

        }

        return builder;
    }

    /**
     * Runs validate() before copying anything, so an invalid builder throws and no entry is
     * created. Missing date lists become empty lists, so the list getters never return null.
     */
    private BatchEntry(final Builder p_Builder) {

        p_Builder.validate();

        m_ColorRamp = p_Builder.m_bColorRamp;
        m_DataRange = p_Builder.m_bDataRange;
        m_DatasetAlias = p_Builder.m_bDatasetAlias;
        m_DataVariableName = p_Builder.m_bDataVariableName;
        m_DataVariableNames = p_Builder.m_bDataVariableNames;

        if (p_Builder.m_bDateList != null) {
            m_DateList = p_Builder.m_bDateList;
        } else {
            m_DateList = ImmutableList.of();
        }

        if (p_Builder.m_bDateStringsList != null) {
            m_DateStringsList = p_Builder.m_bDateStringsList;
        } else {
            m_DateStringsList = ImmutableList.of();
        }

        if (p_Builder.m_bDateIndexList != null) {
            m_DateIndexList = p_Builder.m_bDateIndexList;
        } else {
            m_DateIndexList = ImmutableList.of();
        }

        // Both the index list and the string list must match the date list size; an entry without
        // dates has all three at size 0.
        Preconditions.checkArgument(
            m_DateIndexList.size() == m_DateList.size(),
            "Date list and date index list sizes do not agree: %s vs %s",
            m_DateList.size(),
            m_DateIndexList.size()
        );

        Preconditions.checkArgument(
            m_DateStringsList.size() == m_DateList.size(),
            "Date list and date strings list sizes do not agree: %s vs %s",
            m_DateList.size(),
            m_DateStringsList.size()
        );

        // hasTemporalData() reads m_DateIndexList, so that field must be assigned before this
        // point. Without dates, both indexes are forced to 0 whatever the builder held.
        if (hasTemporalData()) {
            m_DateIndexStart = p_Builder.m_bDateIndexStart;
            m_DateIndexEnd = p_Builder.m_bDateIndexEnd;
        } else {
            m_DateIndexStart = 0;
            m_DateIndexEnd = 0;
        }

        m_FilePath = p_Builder.m_bFilePath;
        m_SectionID = p_Builder.m_bSectionID;

        // When withTilingEnabled was never called, the value comes from the tiling preference at
        // construction time.
        m_TilingEnabled = MoreObjects.firstNonNull(
            p_Builder.m_bTilingEnabled,
            Pref.TILING_ENABLED.getBoolean()
        );

    }

    /**
     * Orders by section ID alone, so section 2 sorts before section 5. Because equals ignores the
     * section ID, a result of 0 here does not mean the entries are equal, and equal entries can
     * compare as nonzero.
     */
    @Override
    public int compareTo(final IBatchEntry p_BatchEntry) {
        return (getSectionID().compareTo(p_BatchEntry.getSectionID()));
    }

    /**
     * Accepts any IBatchEntry implementation and compares it through its getters. Optional values
     * are unwrapped with orElse(null) so that an absent value matches a null field, and the ints
     * and the tiling flag are boxed for Objects.equal.
     */
    @Override
    public boolean equals(final Object p_Obj) {

        if (this == p_Obj) {
            return true;
        }

        if (!(p_Obj instanceof IBatchEntry)) {
            return false;
        }

        final IBatchEntry other = (IBatchEntry)p_Obj;

        if (Objects.equal(m_ColorRamp, other.getColorRamp().orElse(null))
            && Objects.equal(m_DataRange, other.getDataRange().orElse(null))
            && Objects.equal(m_DataVariableName, other.getDataVariableName())
            && Objects.equal(m_DataVariableNames, other.getDataVariableNames())
            && Objects.equal(m_DatasetAlias, other.getDatasetAlias().orElse(null))
            && Objects.equal(m_DateList, other.getDateList())
            && Objects.equal(m_DateStringsList, other.getDateStringsList())
            && Objects.equal(m_DateIndexList, other.getDateIndexList())
            && Objects.equal(m_DateIndexStart, other.getDateIndexStart())
            && Objects.equal(m_DateIndexEnd, other.getDateIndexEnd())
            && Objects.equal(m_FilePath, other.getFilePath())
            && Objects.equal(m_TilingEnabled, other.isTilingEnabled())
        ) {
            return true;
        }

        return false;
    }

    /**
     * Empty when no ramp was set, which builderFrom causes when the source has no ramp.
     */
    @Override
    public Optional<ColorRamp> getColorRamp() {
        return Optional.ofNullable(m_ColorRamp);
    }

    /**
     * Empty when the builder's data range was never set or was set to null.
     */
    @Override
    public Optional<MAMath.MinMax> getDataRange() {
        return Optional.ofNullable(m_DataRange);
    }

    /**
     * Empty when no alias was set, because the builder never stores an empty alias.
     */
    @Override
    public Optional<String> getDatasetAlias() {
        return Optional.ofNullable(m_DatasetAlias);
    }

    @Override
    public String getDataVariableName() {
        return m_DataVariableName;
    }

    @Override
    public ImmutableList<String> getDataVariableNames() {
        return m_DataVariableNames;
    }

    @Override
    public int getDateIndexEnd() {
        return m_DateIndexEnd;
    }

    /**
     * Holds 0 to n-1 for n dates, or is empty for static data.
     */
    @Override
    public ImmutableList<Integer> getDateIndexList() {
        return m_DateIndexList;
    }

    @Override
    public int getDateIndexStart() {
        return m_DateIndexStart;
    }

    @Override
    public ImmutableList<Date> getDateList() {
        return m_DateList;
    }

    @Override
    public ImmutableList<String> getDateStringsList() {
        return m_DateStringsList;
    }

    @Override
    public String getFilePath() {
        return m_FilePath;
    }

    /**
     * Boxes the stored int, so the result is never null.
     */
    @Override
    public Integer getSectionID() {
        return m_SectionID;
    }

    /**
     * Uses the same twelve fields as equals, so equal entries hash the same; the section ID is
     * left out of both.
     */
    @Override
    public int hashCode() {

        return Objects.hashCode(
            m_ColorRamp,
            m_DataRange,
            m_DataVariableName,
            m_DataVariableNames,
            m_DatasetAlias,
            m_DateList,
            m_DateStringsList,
            m_DateIndexList,
            m_DateIndexStart,
            m_DateIndexEnd,
            m_FilePath,
            m_TilingEnabled
        );
    }

    /**
     * True exactly when the private withDateList overload succeeded on the builder, since nothing
     * else sets a non-empty index list. The boxed result is never null.
     */
    @Override
    public Boolean hasTemporalData() {
        return !m_DateIndexList.isEmpty();
    }

    /**
     * Unboxes the field, which the constructor never leaves null.
     */
    @Override
    public boolean isTilingEnabled() {
        return m_TilingEnabled;
    }

    /**
     * Unlike equals, this includes the section ID. The dates are passed through Abbreviation.of
     * before printing.
     */
    @Override
    public String toString() {
        return (MoreObjects.toStringHelper(this)
            .add("#", m_SectionID)
            .add("path", m_FilePath)
            .add("alias", m_DatasetAlias)
            .add("variable", m_DataVariableName)
            .add("variables", Arrays.toString(m_DataVariableNames.toArray()))
            .add("dates", Arrays.toString(Abbreviation.of(m_DateList.toArray())))
            .add("startIndex", m_DateIndexStart)
            .add("endIndex", m_DateIndexEnd)
            .add("dataRange", m_DataRange)
            .add("colorRamp", m_ColorRamp)
            .add("isTiled", m_TilingEnabled)
            .toString()
        );
    }

    /**
     * Rechecks a built entry after the parent's checks and is stricter than the builder's
     * validate(): it also requires a color ramp and a section ID of 0 or more. It throws on the
     * first check that fails.
     */
    @Override
    public void validateModel() throws Exception {

        super.validateModel();

        //
        // data variable name
        //
        Preconditions.checkNotNull(
            m_DataVariableName,
            "Data variable name must be specified."
        );

        Preconditions.checkNotNull(
            m_DataVariableNames,
            "Data variable name list must be specified."
        );

        Preconditions.checkState(
            !m_DataVariableNames.isEmpty(),
            "Data variable name list cannot be empty."
        );

        Preconditions.checkState(
            m_DataVariableNames.contains(m_DataVariableName),
            "Data variable is not in the list of data variables."
        );

        //
        // file path
        //
        Preconditions.checkNotNull(
            m_FilePath,
            "File path must be specified."
        );

        Preconditions.checkState(
            m_FilePath.length() > 0,
            "File path cannot be empty."
        );

        //
        // color ramp
        //
        Preconditions.checkNotNull(
            m_ColorRamp,
            "Color ramp cannot be null."
        );

        //
        // section ID
        //
        Preconditions.checkState(
            m_SectionID >= 0,
            "Section ID must be greater than or equal to 0."
        );

        //
        // dates and indexes
        //
        if (hasTemporalData()) {
            // A temporal entry needs each index in [0, size); with 3 dates, an index of 3 fails
            // with "max: 2".
            Preconditions.checkElementIndex(
                m_DateIndexStart,
                m_DateList.size(),
                String.format(
                    "Invalid start date index: %s, max: %s",
                    m_DateIndexStart,
                    m_DateList.size() - 1
                )
            );

            Preconditions.checkElementIndex(
                m_DateIndexEnd,
                m_DateList.size(),
                String.format(
                    "Invalid end date index: %s, max: %s",
                    m_DateIndexEnd,
                    m_DateList.size() - 1
                )
            );
        } else {
            // The constructor already sets both indexes to 0 for static data, so these checks hold
            // for any entry it built.
            Preconditions.checkState(
                m_DateIndexStart == 0,
                "Start date index should be 0 for static data."
            );

            Preconditions.checkState(
                m_DateIndexEnd == 0,
                "End date index should be 0 for static data."
            );
        }

    }

}
