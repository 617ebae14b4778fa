/*
 * Acts as the pass-through converter: data files are handed back unchanged, and the static helpers
 * describe the file types the viewer loads directly. getFileFiltersMap turns the fixed extension
 * list into filter-name to filter-extension pairs. The two list helpers walk that map in the same
 * order to build matching dialog filter lists, each headed by an entry that covers every type.
 */
package gov.pelvovio.everview.dataviewer.api.converters;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.util.AbstractFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;

/**
 * The Class FeaturedDataLoadConverterNoOp.
 */
public class FeaturedDataLoadConverterNoOp
    extends AbstractFeaturedDataLoadConverter
    implements IFeaturedDataLoadConverter {

  /**
   * Gets the file filter extensions.
   *
   * @return the file filter extensions
   */
  public static List<String> getFileFilterExtensions() {

    final List<String> filterExtensions = Lists.newArrayList();

    final ImmutableMap<String, String> fileFilters
        = getFileFiltersMap();

    for (final Map.Entry<String, String> entry
        : fileFilters.entrySet()) {

      final String filterExtension = entry.getValue();

      // Two filter names can share one extension, so only the first occurrence of each extension
      // is kept.
      if (!filterExtensions.contains(filterExtension)) {

        filterExtensions.add(filterExtension);
      }
    }

    final String allExtensions
        = Joiner.on(";").join(filterExtensions);

    // The joined entry goes first, so index 0 is the all-types filter. With extensions A and B,
    // the list becomes "A;B", A, B.
    filterExtensions.add(0, allExtensions);

    return filterExtensions;
  }

  /**
   * Gets the file filter names.
   *
   * @return the file filter names
   */
  public static List<String> getFileFilterNames() {

    final List<String> filterNames = Lists.newArrayList();

    final List<String> filterExtensions = Lists.newArrayList();

    final ImmutableMap<String, String> fileFilters
        = getFileFiltersMap();

    for (final Map.Entry<String, String> entry
        : fileFilters.entrySet()) {

      final String filterName = entry.getKey();

      final String filterExtension = entry.getValue();

      // A name is skipped exactly when getFileFilterExtensions skips its extension, so names and
      // extensions line up index for index.
      if (!filterExtensions.contains(filterExtension)) {

        filterNames.add(filterName);

        filterExtensions.add(filterExtension);
      }
    }

    final String allExtensions
        = Joiner.on(";").join(filterExtensions);

    // abbreviate caps the joined text at 30 characters and ends it with an ellipsis when it is
    // longer, so the label stays short while the matching filter still holds every extension.
    filterNames.add(0, String.format("All Supported (%s)",
        StringUtils.abbreviate(allExtensions, 30)));

    return filterNames;
  }

  /**
   * Gets the file filters list.
   *
   * @return the file filters list
   */
  public static ImmutableList<FileExtension> getFileFiltersList() {

    return ImmutableList.of(
        FileExtension.NC,
        FileExtension.NCML,
        FileExtension.SHP,
        FileExtension.TIF,
        FileExtension.IMG,
        FileExtension.ADF);
  }

  /**
   * Gets the file filters map.
   *
   * @return the file filters map
   */
  public static ImmutableMap<String, String> getFileFiltersMap() {

    final ImmutableMap.Builder<String, String> builder
        = ImmutableMap.builder();

    for (final FileExtension ext : getFileFiltersList()) {

      // ImmutableMap.Builder rejects duplicate keys at build time, so two extensions with the same
      // filter name would make this method throw.
      builder.put(ext.getFilterName(), ext.getFilterExtension());
    }

    return builder.build();
  }

  @Override
  public boolean
      convert(
          final List<String> p_FilePaths,
          final Consumer<List<String>> p_ResultListener) {

    // The listener runs synchronously with the original list, and the call always reports success.
    p_ResultListener.accept(p_FilePaths);

    return true;
  }

  @Override
  public String getDescription() {

    return String.format("%s (load directly)", "EverVIEW Data Viewer");
  }

  @Override
  public ImmutableMap<String, String> getFileFilters() {

    return getFileFiltersMap();
  }

}
