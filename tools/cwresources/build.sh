#!/bin/bash
# Rebuilds the bundled resource database zip
#   src/main/resources/de/brilaro/cewe/resources/<md5>.zip
# from the text sources in src/main/resources-src/cwresources/ and updates the constants in
# src/main/java/de/brilaro/cewe/resources/Version.java.
# usage: tools/cwresources/build.sh [CLASSES_DIR]
#   CLASSES_DIR: compiled classes holding the wiz engine (default target/classes); if it has no
#   com/brilaro/wiz/Wiz.class, the engine is compiled from src/main/java into target/cwresources.
# Needs fonts-dejavu-core (see fonts.txt) and the Maven dependencies (H2 1.4.200).
set -euo pipefail
cd "$(dirname "$0")/../.."
WORK=target/cwresources
mkdir -p $WORK
CLASSES=${1:-target/classes}
if [ ! -f $WORK/cp.txt ]; then
  mvn -q -o dependency:build-classpath -Dmdep.outputFile=$WORK/cp.txt >/dev/null
fi
DEPS=$(cat $WORK/cp.txt)
if [ ! -f "$CLASSES/com/brilaro/wiz/Wiz.class" ]; then
  CLASSES=$WORK/classes
  if [ ! -f "$CLASSES/com/brilaro/wiz/Wiz.class" ]; then
    echo "compiling the wiz engine into $CLASSES"
    javac -nowarn -proc:none -encoding UTF-8 --release 17 -d $CLASSES -cp "$DEPS" -sourcepath src/main/java:stubs/java \
      src/main/java/com/brilaro/wiz/Wiz.java src/main/java/com/brilaro/wiz/tree/MergeTree.java src/main/java/com/brilaro/wiz/pack/Stage.java 2>&1 | grep -v '^Note:' || true
  fi
fi
java -cp "$CLASSES:$DEPS" tools/cwresources/BuildCwResources.java \
  src/main/resources-src/cwresources src/main/resources/de/brilaro/cewe/resources \
  src/main/java/de/brilaro/cewe/resources/Version.java $WORK/build
