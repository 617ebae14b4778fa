#!/usr/bin/env bash
# Starts the EverVIEW Data Viewer: the project's bundles on Equinox with the Eclipse E3 workbench.
#
#   ./start.sh [-console] [other Eclipse/Equinox arguments]
#
# 1. builds the bundles (mvn package) when a module jar is missing;
# 2. gathers the Eclipse runtime bundles that Maven resolves (target/runtime/plugins) and the JOGL native
#    libraries (target/runtime/natives);
# 3. writes the Equinox configuration (target/runtime/configuration/config.ini);
# 4. starts Equinox (through its launcher) with the application and its product, under xvfb-run when no display is set.
#
# Environment: EVERVIEW_DATA (workspace / instance area, default ~/.everview/workspace),
#              EVERVIEW_APPLICATION and EVERVIEW_PRODUCT (default: the viewer's),
#              EVERVIEW_EXTRA_BUNDLES (more bundle jars, space-separated, e.g. for a trial application),
#              EVERVIEW_VMARGS (more JVM arguments, e.g. -Xmx4g).
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RT="$ROOT/target/runtime"
APPLICATION="${EVERVIEW_APPLICATION:-gov.pelvovio.jem.everview.dataviewer.app.application}"
PRODUCT="${EVERVIEW_PRODUCT:-gov.pelvovio.jem.everview.dataviewer.app.product}"
DATA="${EVERVIEW_DATA:-$HOME/.everview/workspace}"

MODULES="stubs:gov.pelvovio.everview.stubs gov.pelvovio.jem:gov.pelvovio.jem gov.pelvovio.everview.common:gov.pelvovio.everview.common
  gov.pelvovio.everview.netcdftv:gov.pelvovio.everview.netcdftv gov.pelvovio.everview.netcdfsd:gov.pelvovio.everview.netcdfsd
  gov.pelvovio.jem.everview.dataviewer.app:gov.pelvovio.jem.everview.dataviewer.app"
VERSION=1.0.0

case "$(uname -m)" in
  aarch64|arm64) SWT_FRAGMENT=org.eclipse.swt.gtk.linux.aarch64; NATIVES=natives-linux-aarch64 ;;
  *)             SWT_FRAGMENT=org.eclipse.swt.gtk.linux.x86_64;  NATIVES=natives-linux-amd64 ;;
esac

# the manifest of a jar, whole (no early pipe close under pipefail)
manifest() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' || true; }

# ---- 1. the project's bundles
project_jars=()
missing=0
for m in $MODULES; do
  jar="$ROOT/${m%%:*}/target/${m#*:}-$VERSION.jar"
  [ -f "$jar" ] || missing=1
  project_jars+=("$jar")
done
if [ "$missing" = 1 ]; then
  echo "start.sh: building the bundles (mvn package)" >&2
  if ! (cd "$ROOT" && mvn -B -q -DskipTests package); then
    echo "start.sh: the build failed (NatTable comes from .ci/install-nattable.sh: see README, \"Build and test\")" >&2
    exit 1
  fi
fi

# ---- 2. the Eclipse runtime bundles, resolved by Maven
mkdir -p "$RT"
cat > "$RT/pom.xml.new" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<!-- written by start.sh: the Eclipse bundles the viewer runs on -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>gov.pelvovio.everview</groupId>
  <artifactId>everview-runtime</artifactId>
  <version>$VERSION</version>
  <packaging>pom</packaging>
  <dependencies>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.ui</artifactId><version>3.206.0</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.ui.forms</artifactId><version>3.13.400</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.ui.intro</artifactId><version>3.7.500</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.help.base</artifactId><version>4.4.400</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.core.net</artifactId><version>1.5.400</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.swt</artifactId><version>3.132.0</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>$SWT_FRAGMENT</artifactId><version>3.132.0</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.equinox.event</artifactId><version>1.7.100</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.equinox.launcher</artifactId><version>1.6.800</version></dependency>
    <dependency><groupId>org.apache.felix</groupId><artifactId>org.apache.felix.scr</artifactId><version>2.2.10</version>
      <exclusions><exclusion><groupId>org.codehaus.mojo</groupId><artifactId>animal-sniffer-annotations</artifactId></exclusion></exclusions></dependency>
    <dependency><groupId>org.osgi</groupId><artifactId>org.osgi.service.component</artifactId><version>1.5.1</version></dependency>
    <dependency><groupId>org.osgi</groupId><artifactId>org.osgi.util.promise</artifactId><version>1.3.0</version></dependency>
    <dependency><groupId>org.osgi</groupId><artifactId>org.osgi.util.function</artifactId><version>1.2.0</version></dependency>
    <dependency><groupId>org.eclipse.jdt</groupId><artifactId>org.eclipse.jdt.annotation</artifactId><version>2.2.800</version></dependency>
    <dependency><groupId>org.eclipse.platform</groupId><artifactId>org.eclipse.equinox.console</artifactId><version>1.4.700</version></dependency>
    <dependency><groupId>org.apache.felix</groupId><artifactId>org.apache.felix.gogo.runtime</artifactId><version>1.1.6</version></dependency>
    <dependency><groupId>org.apache.felix</groupId><artifactId>org.apache.felix.gogo.shell</artifactId><version>1.1.4</version></dependency>
    <dependency><groupId>org.apache.felix</groupId><artifactId>org.apache.felix.gogo.command</artifactId><version>1.1.2</version></dependency>
    <dependency><groupId>org.jogamp.gluegen</groupId><artifactId>gluegen-rt</artifactId><version>2.6.0</version><classifier>$NATIVES</classifier>
      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>
    <dependency><groupId>org.jogamp.jogl</groupId><artifactId>jogl-all</artifactId><version>2.6.0</version><classifier>$NATIVES</classifier>
      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>
  </dependencies>
</project>
EOF
if ! cmp -s "$RT/pom.xml.new" "$RT/pom.xml" || [ ! -f "$RT/plugins/.done" ]; then
  echo "start.sh: gathering the Eclipse runtime bundles into $RT/plugins" >&2
  mv "$RT/pom.xml.new" "$RT/pom.xml"
  rm -rf "$RT/plugins" "$RT/lib" "$RT/natives"
  mvn -B -q -f "$RT/pom.xml" dependency:copy-dependencies -DoutputDirectory="$RT/lib" -DincludeScope=runtime
  mkdir -p "$RT/plugins" "$RT/natives" "$RT/wrap"
  # JOGL/GlueGen natives: unpacked for java.library.path (their loader's jar cache does not see into bundles)
  for j in "$RT/lib"/*-"$NATIVES".jar; do
    unzip -q -o -j "$j" '*.so' -d "$RT/natives"
    rm "$j"
  done
  # Plain jars (no OSGi manifest) that Eclipse bundles require by bundle name are wrapped: Batik CSS and the SAC API
  # (org.apache.batik.css, for org.eclipse.e4.ui.css.core) and Lucene (for org.eclipse.help.base, which the intro needs)
  declare -A group_jars=() group_version=()
  for j in "$RT/lib"/*.jar; do
    if manifest "$j" | grep '^Bundle-SymbolicName:' > /dev/null; then
      mv "$j" "$RT/plugins/"
      continue
    fi
    name="$(basename "$j")"
    v="$(echo "$name" | sed -E 's/.*-([0-9]+)\.([0-9]+)(\.([0-9]+))?\.jar$/\1.\2.\4/; s/\.$/.0/')"
    case "$name" in
      batik-*|xmlgraphics-commons-*|xml-apis-ext-*|commons-logging-*) g=org.apache.batik.css; gv=1.17.0 ;;
      lucene-core-*)              g=org.apache.lucene.core; gv="$v" ;;
      lucene-analysis-common-*)   g=org.apache.lucene.analysis-common; gv="$v" ;;
      lucene-analysis-smartcn-*)  g=org.apache.lucene.analysis-smartcn; gv="$v" ;;
      *) echo "start.sh: $name is no OSGi bundle and no bundle requires it by name: left out" >&2; continue ;;
    esac
    group_jars[$g]="${group_jars[$g]:-} $j"
    group_version[$g]="$gv"
  done
  for g in "${!group_jars[@]}"; do
    w="$RT/wrap/$g"; rm -rf "$w"; mkdir -p "$w/META-INF" "$w/lib"
    cp_list="."; exports=""
    for j in ${group_jars[$g]}; do
      name="$(basename "$j")"
      cp "$j" "$w/lib/"
      cp_list="$cp_list,lib/$name"
      case "$name" in
        xml-apis-ext-*) v=1.3.0 ;;
        *) v="$(echo "$name" | sed -E 's/.*-([0-9]+)\.([0-9]+)(\.([0-9]+))?\.jar$/\1.\2.\4/; s/\.$/.0/')" ;;
      esac
      for p in $(unzip -Z1 "$j" | grep '\.class$' | grep -v '^META-INF/' | grep '/' | sed 's|/[^/]*$||' | sort -u | tr / .); do
        exports="$exports,$p;version=\"$v\""
      done
    done
    {
      echo "Manifest-Version: 1.0"
      echo "Bundle-ManifestVersion: 2"
      echo "Bundle-SymbolicName: $g"
      echo "Bundle-Name: $g (plain jars from Maven Central, wrapped by start.sh)"
      echo "Bundle-Version: ${group_version[$g]}"
      echo "Bundle-ClassPath: $cp_list"
      echo "Export-Package: ${exports#,}"
      echo "DynamicImport-Package: *"
    } > "$w/META-INF/headers"
    # a manifest line holds at most 72 bytes: longer headers go on in lines that start with one space
    awk '{ s = $0; print substr(s, 1, 70); s = substr(s, 71); while (length(s) > 0) { print " " substr(s, 1, 69); s = substr(s, 70) } } END { print "" }' \
      "$w/META-INF/headers" > "$w/META-INF/MANIFEST.MF"
    rm "$w/META-INF/headers"
    (cd "$w" && jar --create --file "$RT/plugins/$g-${group_version[$g]}.jar" --manifest META-INF/MANIFEST.MF lib)
  done
  rm -rf "$RT/lib" "$RT/wrap"
  touch "$RT/plugins/.done"
else
  rm -f "$RT/pom.xml.new"
fi

# ---- 3. the Equinox configuration
osgi_jar="$(ls "$RT"/plugins/org.eclipse.osgi-[0-9]*.jar | head -1)"
launcher_jar="$(ls "$RT"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar | head -1)"
bsn() { manifest "$1" | awk '/^Bundle-SymbolicName:/{s=$2; getline; while ($0 ~ /^ /) { s = s substr($0, 2); if ((getline) <= 0) break } print s; exit}' | sed 's/;.*//'; }
is_fragment() { manifest "$1" | grep '^Fragment-Host:' > /dev/null; }
extra_jars=()
for j in ${EVERVIEW_EXTRA_BUNDLES:-}; do extra_jars+=("$(readlink -f "$j")"); done
bundles=""
for j in "$RT"/plugins/*.jar "${project_jars[@]}" "${extra_jars[@]}"; do
  [ "$j" = "$osgi_jar" ] || [ "$j" = "$launcher_jar" ] && continue
  entry="reference:file:$j"
  if ! is_fragment "$j"; then
    case "$(bsn "$j")" in
      org.apache.felix.scr|org.eclipse.equinox.event|org.eclipse.equinox.common) entry="$entry@2:start" ;;
      org.eclipse.core.runtime|org.apache.felix.gogo.runtime|org.apache.felix.gogo.shell|org.apache.felix.gogo.command|org.eclipse.equinox.console) entry="$entry@start" ;;
    esac
  fi
  bundles="$bundles,$entry"
done
# the install area: the viewer keeps its data files (WMS and THREDDS lists, colour ramps) and overlay icons in data/ and
# icons/ there; they are laid out from the viewer's bundle once and then left as the viewer writes them
INSTALL="$RT/install"
mkdir -p "$RT/configuration" "$DATA" "$INSTALL"
unzip -q -n "$ROOT/gov.pelvovio.jem.everview.dataviewer.app/target/gov.pelvovio.jem.everview.dataviewer.app-$VERSION.jar" 'data/*' 'icons/*' -d "$INSTALL"
cat > "$RT/configuration/config.ini" <<EOF
# written by start.sh
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
osgi.framework=file:$osgi_jar
osgi.configuration.area=file:$RT/configuration
osgi.instance.area=file:$DATA
osgi.clean=true
# SWT_AWT (the globe view) loads sun.awt.X11.XEmbeddedFrame through the SWT bundle
org.osgi.framework.bootdelegation=sun.*
eclipse.application=$APPLICATION
eclipse.product=$PRODUCT
eclipse.ignoreApp=false
EOF

# ---- 4. start
vmargs=(-Xmx2g
  -Declipse.e4.inject.javax.warning=false
  -Dosgi.install.area="file:$INSTALL/"
  -Dosgi.framework="file:$osgi_jar"
  -Dosgi.compatibility.bootdelegation=true
  -Djava.library.path="$RT/natives"
  -Djogamp.gluegen.UseTempJarCache=false
  --add-exports java.desktop/sun.awt=ALL-UNNAMED
  --add-opens java.desktop/sun.awt=ALL-UNNAMED
  --add-opens java.base/java.lang=ALL-UNNAMED  # JAXB 2.2 (JavaAPIforKml) defines its accessor classes
  ${EVERVIEW_VMARGS:-})
# Equinox's launcher (not org.eclipse.osgi's own main, which keeps the framework and so the JVM running after the
# application has ended) starts the framework from osgi.framework and ends the JVM with the application
cmd=(java "${vmargs[@]}" -jar "$launcher_jar"
  -configuration "file:$RT/configuration" -data "file:$DATA"
  -application "$APPLICATION" -product "$PRODUCT" -consoleLog "$@")
export GDK_BACKEND=x11
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1600x1000x24" "${cmd[@]}"
else
  exec "${cmd[@]}"
fi
