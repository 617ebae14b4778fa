#!/bin/bash
# Installs NatTable core 2.0.0 (not on Maven Central) from Debian trixie into the local Maven repository.
set -e
JAR=$HOME/.m2/repository/org/eclipse/nebula/nattable-core/2.0.0/nattable-core-2.0.0.jar
[ -f "$JAR" ] && exit 0
T=/tmp/trixie
MIRROR=$(grep -m1 '^URIs:' /etc/apt/sources.list.d/debian.sources 2>/dev/null | awk '{print $2}')
[ -n "$MIRROR" ] || MIRROR=$(grep -m1 -o 'https\?://[^ ]*debian/\?' /etc/apt/sources.list)
mkdir -p $T/lists/partial
printf 'Types: deb\nURIs: %s\nSuites: trixie\nComponents: main\nSigned-By: /usr/share/keyrings/debian-archive-keyring.gpg\n' "$MIRROR" > $T/trixie.sources
A="-o Dir::Etc::sourcelist=/dev/null -o Dir::Etc::sourceparts=$T -o Dir::State::Lists=$T/lists"
apt-get $A update -qq
(cd $T && apt-get $A download libeclipse-nebula-widgets-nattable-core-java)
dpkg-deb -x $T/libeclipse-nebula-widgets-nattable-core-java_*.deb $T/x
mvn -q install:install-file -Dfile=$(ls $T/x/usr/share/java/eclipse-nebula-widgets-nattable-core-2*.jar | head -1) \
  -DgroupId=org.eclipse.nebula -DartifactId=nattable-core -Dversion=2.0.0 -Dpackaging=jar
