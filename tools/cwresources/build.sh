#!/bin/bash
# Rebuilds the bundled resource database zip
#   src/main/resources/de/brilaro/cewe/resources/<md5>.zip
# from the text sources in src/main/resources-src/cwresources/ and updates the constants in
# src/main/java/de/brilaro/cewe/resources/Version.java.
# usage: tools/cwresources/build.sh [CLASSES_DIR]
#   CLASSES_DIR: compiled classes holding the wiz engine, LayoutMeta and the XML unmarshaller
#   (default target/classes); if some are missing, they are compiled from src/main/java into
#   target/cwresources/classes.
# Needs fonts-dejavu-core (see fonts.txt) and the Maven dependencies (H2 1.4.200).
set -euo pipefail
cd "$(dirname "$0")/../.."
WORK=target/cwresources
mkdir -p $WORK
CLASSES=${1:-target/classes}
if [ ! -f $WORK/cp.txt ]; then
  mvn -q -o dependency:build-classpath -Dmdep.outputFile=$WORK/cp.txt >/dev/null 2>&1 || mvn -q dependency:build-classpath -Dmdep.outputFile=$WORK/cp.txt >/dev/null
fi
DEPS=$(cat $WORK/cp.txt)
NEEDED="com/brilaro/wiz/Wiz com/brilaro/wiz/tree/MergeTree com/brilaro/wiz/pack/Stage de/brilaro/cewe/resources/layout/LayoutMeta de/brilaro/xml/serializer/reflection/XMLUnmarshaller"
missing() { for c in $NEEDED; do [ -f "$1/$c.class" ] || return 0; done; return 1; }
if missing "$CLASSES"; then
  CLASSES=$WORK/classes
  if missing "$CLASSES"; then
    echo "compiling the wiz engine and the layout metas into $CLASSES"
    javac -nowarn -proc:none -encoding UTF-8 --release 17 -d $CLASSES -cp "$DEPS" -sourcepath src/main/java:stubs/java \
      $(for c in $NEEDED; do echo src/main/java/$c.java; done) 2>&1 | grep -v '^Note:' || true
  fi
fi
java -cp "$CLASSES:$DEPS" tools/cwresources/BuildCwResources.java \
  src/main/resources-src/cwresources src/main/resources/de/brilaro/cewe/resources \
  src/main/java/de/brilaro/cewe/resources/Version.java $WORK/build
