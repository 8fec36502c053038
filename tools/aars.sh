#!/bin/bash
# Maven keeps AARs off the class path: unpack each one's classes into target/classes
# (androidx.test's into target/test-classes) and its res into target/aar/<name>, then let
# aapt make R (and R2 for the ButterKnife packages) from the app's res and the AARs' res.
set -e
cd "$(dirname "$0")/.."
AARS="$1"
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
EXTRA=""
RES=""
IFS=':' read -ra LIST <<< "$AARS"
for aar in "${LIST[@]}"; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f $dir/.done ]; then
    rm -rf $dir && mkdir -p $dir
    unzip -q -o "$aar" -d $dir
    dest=$T/classes
    case "$name" in monitor-*|espresso-*) dest=$T/test-classes;; esac
    [ -f $dir/classes.jar ] && unzip -q -o $dir/classes.jar -d $dest
    # logback-android's slf4j binding needs Android: only the Robolectric tests get it
    if [ -d $dest/org/slf4j/impl ]; then
      mkdir -p $T/robolectric-classes/org/slf4j && rm -rf $T/robolectric-classes/org/slf4j/impl
      mv $dest/org/slf4j/impl $T/robolectric-classes/org/slf4j/
    fi
    touch $dir/.done
  fi
  case "$name" in monitor-*|espresso-*) continue;; esac
  [ -d $dir/res ] && RES="$RES -S $dir/res"
  if [ -s $dir/R.txt ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
    [ -n "$pkg" ] && EXTRA="$EXTRA:$pkg"
  fi
done
# the tests that run under Robolectric (a pattern that matches nothing keeps the list from being empty)
{ echo "none/NoTest.java"; grep -rl 'RobolectricTestRunner' src/test/java 2>/dev/null | sed 's|^src/test/java/||'; } > $T/robolectric-tests.txt
[ -f src/main/AndroidManifest.xml ] || exit 0
# every R package the code imports, except those that keep a hand-written R.java
for pkg in $(grep -rhoE '^import [a-zA-Z0-9_.]+\.R2?;' src/main/java stubs/java 2>/dev/null | sed -E 's/^import (.*)\.R2?;/\1/' | sort -u); do
  [ -f src/main/java/${pkg//.//}/R.java ] || EXTRA="$EXTRA:$pkg"
done
GEN=$T/generated-sources/r
STAMP=$T/aar/.aapt-stamp
if [ -f $STAMP ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets -newer $STAMP 2>/dev/null | head -1)" ]; then exit 0; fi
rm -rf $GEN && mkdir -p $GEN
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
APPRES=""; [ -d src/main/res ] && APPRES="-S src/main/res"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $APPRES $RES $ASSETS \
  -J $GEN -F $T/resources.ap_ --extra-packages "${EXTRA#:}"
# ButterKnife's R2: a copy of R under the other class name
for pkg in $(grep -rhoE '^import [a-zA-Z0-9_.]+\.R2;' src/main/java | sed -E 's/^import (.*)\.R2;/\1/' | sort -u); do
  d=$GEN/${pkg//.//}
  sed -e 's/public final class R {/public final class R2 {/' -e 's/private R() {}//' $d/R.java > $d/R2.java
done
touch $STAMP
