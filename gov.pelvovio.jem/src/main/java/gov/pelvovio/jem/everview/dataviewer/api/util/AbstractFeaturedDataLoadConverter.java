package gov.pelvovio.jem.everview.dataviewer.api.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadConverter;

import java.util.List;

/**
 * Base of the featured data converters: accepts a path when it ends with one of the extensions of
 * the converter's file filters, ignoring case.
 */
public abstract class AbstractFeaturedDataLoadConverter implements IFeaturedDataLoadConverter {

	/**
	 * The extensions of the file filters with their asterisks trimmed, e.g. "*.shp;*.nc" gives
	 * ".shp" and ".nc".
	 */
	private List<String> getExtensions() {
		List<String> extensions = Lists.newArrayList();
		for(String pattern : getFileFilters().values()) {
			for(String extension : Splitter.on(";").trimResults(CharMatcher.is('*')).omitEmptyStrings().split(pattern)) {
				extensions.add(extension.toLowerCase());
			}
		}
		return extensions;
	}

	@Override
	public List<String> filter(List<String> p_FilePaths) {
		List<String> extensions = getExtensions();
		ImmutableList.Builder<String> kept = ImmutableList.builder();
		for(String path : p_FilePaths) {
			String lowerPath = path.toLowerCase();
			for(String extension : extensions) {
				if(lowerPath.endsWith(extension)) {
					kept.add(path);
					break;
				}
			}
		}
		return kept.build();
	}
}
