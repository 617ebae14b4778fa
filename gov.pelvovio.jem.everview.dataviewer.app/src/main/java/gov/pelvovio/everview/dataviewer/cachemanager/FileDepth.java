/*
 * Pairs a file with its nesting level below the listed cache folder and serves as the row type of
 * the cache table. Ordering, equality and hashing all use both the depth and the file, so the same
 * file at two depths counts as two distinct entries. Instances are immutable once built.
 */
package gov.pelvovio.everview.dataviewer.cachemanager;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.io.File;

/**
 * This class accessorizes a file and its corresponding depth from the
 * top level of the cache.
 */
class FileDepth implements Comparable<FileDepth> {

  /**
   * Construct with the given file and depth (where 0 is the top level of the
   * cache)
   *
   * @param p_File file
   * @param p_Depth depth always nonnegative
   */
  public FileDepth(File p_File, int p_Depth) {
    // A null file fails with NullPointerException and a negative depth with
    // IllegalArgumentException.
    m_File = Preconditions.checkNotNull(p_File, "File required.");
    Preconditions.checkArgument(p_Depth >= 0, "Invalid depth.");
    m_Depth = p_Depth;
  }

  @Override
  public int compareTo(FileDepth p_Other) {
    // Orders by depth first and then by absolute path text, so depth 0 "/c/z" sorts before depth 1
    // "/c/a/b".
    return ComparisonChain
            .start()
            .compare(getDepth(), p_Other.getDepth())
            .compare(getFile().getAbsolutePath(), p_Other.getFile().getAbsolutePath())
            .result();
  }

  @Override
  public boolean equals(Object p_Obj) {
    if (this == p_Obj) {
      return true;
    }
    if (!(p_Obj instanceof FileDepth)) {
      return false;
    }
    FileDepth cast = FileDepth.class.cast(p_Obj);
    // Depth is compared first; the file pathnames are compared only when the depths match.
    if (getDepth() != cast.getDepth()) {
      return false;
    }
    if (!getFile().equals(cast.getFile())) {
      return false;
    }
    return true;
  }

  public int getDepth() {
    return m_Depth;
  }

  public File getFile() {
    return m_File;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares.
    return Objects.hashCode(
            getDepth(),
            getFile());
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(getFile())
            .add("depth", getDepth())
            .toString();
  }

  /** Depth from the top level of the cache. Always zero or greater. */
  private final int m_Depth;

  /** Actual file */
  private final File m_File;

}
