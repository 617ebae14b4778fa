/*
 * Wraps a ShapeModel in an immutable model that knows whether it is valid. A Builder gathers
 * either a file path or an already open ShapeModel, plus aliases, a color ramp, a selected
 * attribute and an ID filter. The private constructor then opens the file, selects the attribute,
 * applies the filter and records whether the attribute is numeric. Builders start from defaults,
 * from an existing IShapefileModel, or from a ShapefileLayerXML. After construction nearly every
 * accessor first calls isValid, so an invalid model yields empty Optionals or empty collections,
 * or throws from getDatasetName. Equality, hashing and ordering depend only on validity and
 * dataset name.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.dataviewer.models.xml.classes.ShapefileLayerXML;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampIO;
import gov.pelvovio.jem.internal.model.interfaces.IBuilder;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeType;
import org.opengis.filter.Id;

/**
 * The ShapefileModel provides access to shapefile data through a {@link ShapeModel}.
 *
 */
public class ShapefileModel extends AbstractEverVIEWModel implements IShapefileModel
{
  /**
   * The Builder class provides the ability to configure the {@link ShapefileModel} before it is built and made immutable.
   */
  public static class Builder implements IBuilder<IShapefileModel>
  {
    /**
     * The color ramp used to represent values
     */
    private Optional<ColorRamp> m_bColorRamp = Optional.empty();
    
    /**
     * If specified, only features with matching IDs will be included in feature collections extracted from 
     * this data source.
     */
    private Optional<Id> m_bIdFilter = Optional.empty();
    
    /**
     * The path to the shapefile
     */
    private Optional<String> m_bFilePath = Optional.empty();    
    
    /**
     * Alias for shapefile
     */
    private Optional<String> m_bFilePathAlias = Optional.empty();
    
    /**
     * The name of the attribute selected for mapping
     */
    private Optional<String> m_bSelectedAttributeName = Optional.empty();
    
    /**
     * Alias for shapefile attribute
     */
    private Optional<String> m_bSelectedAttributeNameAlias = Optional.empty();
    
    /**
     * The shape model used for accessing underlying data
     */
    private Optional<ShapeModel> m_bShapeModel = Optional.empty();
    
    /**
     * Creates a new builder object.
     */
    public Builder()
    {      
    }
    
    /**
     * Creates a new builder object with the attribute values initialized using values from the specified model.
     * @param p_Model
     */
    private Builder(final IShapefileModel p_Model)
    {
      this();
      Preconditions.checkNotNull(p_Model, "Model argument cannot be null.");
      
      // When the source model is invalid, neither a shape model nor a path is copied. The built
      // model then gets a fresh, unopened ShapeModel and skips the open step.
      m_bShapeModel = Optional.empty();
      if (p_Model.isValid())
      {
        // The same ShapeModel instance ends up shared by both models. No file path is set on this
        // branch, so the constructor skips opening, and the new model reads its attribute and
        // filter from that shared instance.
        if (p_Model instanceof ShapefileModel)
        {
          // Shortcut to minimize the overhead associated with opening the data source
          m_bShapeModel = Optional.of(ShapefileModel.class.cast(p_Model).m_ShapeModel);
        }
        else
        {
          // isValid just returned true, so the path is present here. withFilePath still checks
          // that the file exists on disk and throws if it has since disappeared.
          withFilePath(p_Model.getFilePath().get());
        }
      }      
      withFilePathAlias(p_Model.getDatasetAlias().orElse(null));
      
      // The source ramp is wrapped through ColorRampModel.of here, and withColorRamp wraps it once
      // more.
      withColorRamp(ColorRampModel.of(p_Model.getColorRamp()));

      // Maintain the current attribute selection
      if (p_Model.getSelectedAttributeName().isPresent())
      {
        // withSelectedAttribute rejects null and empty names, so it is only called when a name is
        // present.
        withSelectedAttribute(p_Model.getSelectedAttributeName().get());
      }
      withSelectedAttributeAlias(p_Model.getSelectedAttributeAlias().orElse(null));

      if (p_Model.getIdFilter().isPresent())
      {
        withIdFilter(p_Model.getIdFilter().get());
      }
    }
    
    /**
     * Instantiate an instance of {@link IShapefileModel} using the current contents of this instance.
     * @return
     */
    @Override
    public IShapefileModel build()
    {
      // The constructor opens the data source and checks the attribute. Because of that, build can
      // throw IllegalStateException when opening fails and IllegalArgumentException when the
      // attribute is missing.
      return new ShapefileModel(this);
    }
    
    /**
     * Sets the color ramp used in rendering this shape file
     * @param p_ColorRamp
     * @return
     * @throws NullPointerException If the argument is null.
     */
    public Builder withColorRamp(final ColorRamp p_ColorRamp)
    {
      // The ramp is stored wrapped through ColorRampModel.of rather than as the given instance.
      m_bColorRamp = Optional.of(ColorRampModel.of(Preconditions.checkNotNull(p_ColorRamp, "Color ramp cannot be null.")));
      return this;
    }
    
    /**
     * Sets the color ramp used in rendering this shape file using min/max
     * 
     * @param p_Palette
     * @param p_MinValue
     * @param p_MaxValue
     * @return
     * @throws NullPointerException If p_Palette is null.
     */
    public Builder withColorRampFromRange(final Palette p_Palette, final double p_MinValue, final double p_MaxValue)
    {
      // The range is passed to ColorRampModel.of unchecked, so a minimum above the maximum is not
      // rejected here.
      m_bColorRamp = Optional.of(ColorRampModel.of(Preconditions.checkNotNull(p_Palette, "Palette cannot be null"), p_MinValue, p_MaxValue));
      return this;
    }
    
    /**
     * Sets the file path of the shapefile.
     * @param p_FilePath
     * @return
     * @throws NullPointerException If p_FilePath is null.
     * @throws IllegalArgumentException If p_FilePath does not point to an existing file.
     */
    public Builder withFilePath(final String p_FilePath)
    {
      Preconditions.checkNotNull(p_FilePath, "File path cannot be null.");
      // Existence is checked when the path is set, so a missing file fails here with
      // IllegalArgumentException rather than later in build.
      Preconditions.checkArgument(new File(p_FilePath).exists(), "File does not exist: %s", p_FilePath);
      m_bFilePath = Optional.of(p_FilePath);
      return this;
    }
    
    /**
     * Sets the shapefile alias.
     * @param p_Alias
     * @return
     */
    public Builder withFilePathAlias(final String p_Alias)
    {
      // A null alias clears any earlier alias, and getDatasetName then falls back to the file
      // name.
      m_bFilePathAlias = Optional.ofNullable(p_Alias);
      return this;
    }
    
    /**
     * Sets the ID filter for restricting subsets of features.
     * @param p_Filter
     * @return
     */
    public Builder withIdFilter(final Id p_Filter)
    {
      // Unlike the attribute setter, null is accepted and clears the filter. The constructor then
      // passes null to setFilterId.
      m_bIdFilter = Optional.ofNullable(p_Filter);
      return this;
    }
    
    /**
     * Sets the attribute used to display data values.
     * @param p_SelectedAttributeName
     * @return
     * @throws NullPointerException If p_SelectedAttributeName is null.
     * @throws IllegalArgumentException If p_SelectedAttributeName is an empty string.
     */
    public Builder withSelectedAttribute(final String p_SelectedAttributeName)
    {
      Preconditions.checkNotNull(p_SelectedAttributeName, "Invalid attribute name.");
      // An empty name is rejected here. When no name is ever set, the constructor falls back to
      // "Feature ID".
      Preconditions.checkArgument(!p_SelectedAttributeName.isEmpty(), "Invalid attribute name.");
      m_bSelectedAttributeName = Optional.of(p_SelectedAttributeName);
      return this;
    }
    
    /**
     * Sets the shapefile attribute alias.
     * @param p_Alias
     * @return
     */
    public Builder withSelectedAttributeAlias(final String p_Alias)
    {
      m_bSelectedAttributeNameAlias = Optional.ofNullable(p_Alias);
      return this;
    }
  }

  /**
   * Instantiates a {@link ShapefileModel} builder using default values.
   */
  public static Builder builder()
  {
    return new Builder();
  }
  
  /**
   * Instantiates a {@link ShapefileModel} builder using attribute values from the specified model.
   */
  public static Builder builder(final IShapefileModel p_Model)
  {
    return new Builder(p_Model);
  }
  
  /**
   * Instantiates a {@link ShapefileModel} builder using the information stored in the specified xml representation
   */
  public static Builder builder(final ShapefileLayerXML p_ModelXML) throws Exception
  {
    final Builder builder = new Builder();
    // Throws IllegalArgumentException right away if the XML points to a file that does not exist.
    builder.withFilePath(p_ModelXML.getFilePath());
    builder.withFilePathAlias(p_ModelXML.getFilePathAlias());
    // The XML must carry a non-empty attribute name, otherwise withSelectedAttribute throws.
    builder.withSelectedAttribute(p_ModelXML.getAttribute());
    builder.withSelectedAttributeAlias(p_ModelXML.getAttributeAlias());
    builder.withIdFilter(p_ModelXML.getIDFilter().orElse(null));
    
    // Instantiate a color ramp object
    builder.withColorRamp(ColorRampModel.of(ColorRampIO.getColorRamp(p_ModelXML.getColorRamp(), p_ModelXML.getPalette())));
    // The builder is returned unbuilt, so callers can still override any value before build opens
    // the file.
    return builder;
  }
  
  /**
   * Flag denoting whether or not this model represents a shapefile that uses a numeric attribute
   */
  private final boolean m_IsNumericAttributeSelected;
  
  /**
   * The color ramp used in rendering this shape data
   */
  private final ColorRamp m_ColorRamp;
  
  /**
   * Alias for shapefile
   */
  private final String m_DatasetAlias;
  
  /**
   * Alias for shapefile attribute
   */
  private final String m_SelectedAttributeAlias;
  
  /**
   * The shape model used to access the underlying data 
   */
  private final ShapeModel m_ShapeModel;
  
  /**
   * Instantiates an immutable ShapefileModel instance using the parameters specified in the given builder object.
   * @param p_Builder
   */
  private ShapefileModel(final Builder p_Builder)
  {
    // The shape model holds a reference to the underlying data source
    m_ShapeModel = p_Builder.m_bShapeModel.orElse(new ShapeModel());

    // Initializes the data source (if necessary)
    final String path = p_Builder.m_bFilePath.orElse("");
    // This stays false when neither a path nor a shared shape model was given, which covers an
    // empty builder.
    boolean isNumericAttribute = false;
    // An empty path means there is nothing to open. A shared shape model still gets the attribute,
    // filter and numeric flag applied below.
    if (!path.isEmpty())
    {
      final String error = String.format("Filepath: Shape model could not be initialized from %s", path);
      try
      {
        // open returning false raises IllegalArgumentException inside the try. That exception and
        // any failure from open itself are logged and rethrown as IllegalStateException with the
        // same message.
        Preconditions.checkArgument(m_ShapeModel.open(path), error);
      }
      catch (Exception e)
      {
        final String message = error;
        log.error(message, e);
        throw new IllegalStateException(message, e);
      }
    }
    if (!path.isEmpty() || p_Builder.m_bShapeModel.isPresent())
    {
      // Select the attribute
      final List<String> attributesList = m_ShapeModel.getAttributesList();
      // Defaults to "Feature ID" when no attribute was chosen. The check below then requires that
      // name to appear in the shape model's attribute list.
      final String attribute = p_Builder.m_bSelectedAttributeName.orElse("Feature ID");
      Preconditions.checkArgument(attributesList.contains(attribute), "Attribute %s not found.", attribute);
      // The shape model stores the selection as an index into the attribute list, and
      // getSelectedAttributeName maps it back the same way.
      m_ShapeModel.setSelectedAttribute(attributesList.indexOf(attribute));
      
      m_ShapeModel.setFilterId(p_Builder.m_bIdFilter.orElse(null));
      
      final boolean isFID = Objects.equal("Feature ID", attribute);
      // Feature IDs are integer values and their attribute type is undefined - handled as a special case
      final Class<?> binding = isFID ? Integer.class : getAttributeTypes().get(attribute).getBinding();
      isNumericAttribute = isFID || Number.class.isAssignableFrom(binding);
    }
    
    m_DatasetAlias                    = p_Builder.m_bFilePathAlias.orElse(null);
    m_SelectedAttributeAlias          = p_Builder.m_bSelectedAttributeNameAlias.orElse(null);
    // With no ramp given, a default ColorRampModel is used, so getColorRamp never returns null.
    m_ColorRamp                       = p_Builder.m_bColorRamp.orElse(ColorRampModel.of());
    m_IsNumericAttributeSelected      = isNumericAttribute;
    // toString calls isValid and hashCode, so this log line must stay after every field has been
    // assigned.
    log.info(String.format("%s created", this));
  }
    
  /**
   * 
   * @param p_Other
   * @return
   */
  @Override
  public int compareTo(final IShapefileModel p_Other)
  {
    // Valid models sort before invalid ones, then by dataset name. Invalid models compare by the
    // empty string, so two invalid models compare as 0, which matches equals.
    return ComparisonChain.start().
        compareTrueFirst(isValid(), p_Other.isValid()).
        compare(isValid() ? getDatasetName() : "", p_Other.isValid() ? p_Other.getDatasetName() : "").
        result();    
  }  
  
  @Override
  public void dispose()
  {
    super.dispose();
    // The ramp is disposed after the base class. A ramp shared with a builder seeded from this
    // model is wrapped again there, so it is not disposed through that wrapper.
    getColorRamp().dispose();
  }
  
  @Override
  public boolean equals(final Object p_Obj)
  {
    if (this == p_Obj)
    {
      return true;
    }

    if (!(p_Obj instanceof IShapefileModel))
    {
      return false;
    }

    final IShapefileModel o = (IShapefileModel) p_Obj;
    
    // Two invalid models are always equal. Two valid models are equal when their dataset names
    // match (alias or file base name), even if they point to different files. This is the same
    // basis hashCode uses.
    if (Objects.equal(isValid(), o.isValid()) &&
        (isValid() ? Objects.equal(getDatasetName(), o.getDatasetName()) : true))
    {
      return true;
    }
    return false;
  }
  
  @Override
  public ImmutableList<String> getAttributesList()
  {
    if (!isValid())
    {
      return ImmutableList.of();
    }
    // Returns a snapshot copy, so later changes in the shape model do not show up in a list
    // already handed out.
    return ImmutableList.copyOf(m_ShapeModel.getAttributesList());
  }
  
  @Override
  public ImmutableMap<String, AttributeType> getAttributeTypes()
  {
    if (!isValid())
    {
      return ImmutableMap.of();
    }
    return ImmutableMap.copyOf(m_ShapeModel.getAttributeTypes());
  }
  
  @Override
  public Optional<CerpCRS> getCerpCRS()
  {
    if (!isValid())
    {
      return Optional.empty();
    }
    return Optional.of(m_ShapeModel.getCerpCRS());
  }
  
  @Override
  public ColorRamp getColorRamp()
  {
    return m_ColorRamp;
  }

  @Override
  public Optional<String> getDatasetAlias()
  {
    return Optional.ofNullable(m_DatasetAlias);
  }
  
  @Override
  public String getDatasetName()
  {
    Preconditions.checkState(isValid(), "Model not valid.");
    // An alias takes precedence. Without one, for a file at /data/canals.shp the name is "canals".
    return getDatasetAlias().orElse(Files.getNameWithoutExtension(getFilePath().get()));
  }
  
  @Override
  public Optional<FeatureCollection<SimpleFeatureType, SimpleFeature>> getFeatureCollection()
  {
    if (!isValid())
    {
      return Optional.empty();
    }
    return Optional.of(m_ShapeModel.getFeatureCollection());
  }
  
  @Override
  public Optional<FeatureSource<SimpleFeatureType, SimpleFeature>> getFeatureSource()
  {
    if (!isValid())
    {
      return Optional.empty();
    }
    return Optional.of(m_ShapeModel.getFeatureSource());
  }
  
  @Override
  public Optional<String> getFilePath()
  {
    if (!isValid())
    {
      return Optional.empty();
    }
    // The path comes from the shape model's URI, not from the string given to the builder.
    return Optional.of(m_ShapeModel.getURI());
  }
  
  @Override
  public Optional<FeatureCollection<SimpleFeatureType, SimpleFeature>> getFilteredFeatureCollection()
  {
    if (!isValid())
    {
      return Optional.empty();
    }
    return Optional.of(m_ShapeModel.getFilteredFeatureCollection());
  }
  
  @Override
  public Optional<Id> getIdFilter()
  {
    if (!isValid())
    {
      return Optional.empty();
    }
    // A shape model with no filter gives an empty Optional even when the model is valid.
    return Optional.ofNullable(m_ShapeModel.getFilterId());
  }
  
  /**
   * Gets the index of the selected attribute.
   * @return
   */
  private int getSelectedAttribute()
  {
    return m_ShapeModel.getSelectedAttribute();
  }
  
  @Override
  public Optional<String> getSelectedAttributeAlias()
  {
    return Optional.ofNullable(m_SelectedAttributeAlias);
  }
  
  @Override
  public Optional<String> getSelectedAttributeName()
  {
    if (!isValid())
    {
      return Optional.empty();
    }
    
    // The stored index is looked up in a fresh copy of the attribute list. Both come from the same
    // shape model, so they agree.
    return Optional.of(getAttributesList().get(getSelectedAttribute()));
  }
  
  @Override
  public int hashCode()
  {
    // Uses the same inputs as equals, so models that are equal share a hash code.
    return Objects.hashCode(isValid(), isValid() ? this.getDatasetName() : "");
  }

  @Override
  public boolean isNumericAttributeSelected()
  {
    return m_IsNumericAttributeSelected;
  }

  @Override
  public Boolean isValid()
  {
    // Any exception from validation, from this class or the base class, is reported as false
    // rather than thrown.
    try
    {
      validateModel();
    }
    catch (Exception p_Exception)
    {
      return false;
    }
    return true;
  }
  
  @Override
  public String toString()
  {
    final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

    if (isValid())
    {
      helper.
          add("file", getFilePath().orElse("")).
          add("attr", getSelectedAttributeName().orElse(""));
    }

    // The hash code is appended after "@", so two equal models print the same suffix.
    return new StringBuilder().append(helper.toString()).append("@").append(hashCode()).toString();
  }
  
  @Override
  public void validateModel() throws Exception
  {
    super.validateModel();
    // The base class checks run first, then the shape model's own validity.
    Preconditions.checkState(m_ShapeModel.isValid(), "Shape model is not valid.");
  }
}
