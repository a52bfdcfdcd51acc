#!/bin/sh
# Runs in ${project.basedir} at generate-sources, after dependency:copy / copy-dependencies.
# 0) unshades kotlin-android-extensions for kotlin-maven-plugin's (unshaded) compiler
# 1) unzips AARs; merges classes.jar (+libs/*.jar) into target/classes (test-scope AARs -> target/test-aar-classes)
# 2) aapt v1: R.java for the app + every AAR package, and target/resources.ap_
# 3) adds the engine stand-in to the apk; writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -eu
PKG="$1"
BASE="$(pwd)"
T="$BASE/target"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

merge_classes() { # $1=dir of *.aar  $2=dest for classes
  [ -d "$1" ] || return 0
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
  done
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
java -cp "$T/kae/asm.jar:$T/kae/asm-commons.jar" tools/Unshade.java \
  "$T/kae/kotlin-android-extensions.jar" "$T/kae/kotlin-android-extensions-unshaded.jar"

merge_classes "$T/aars" "$T/classes"
merge_classes "$T/test-aars" "$T/test-aar-classes"   # surefire additionalClasspathElements

# aapt v1 can't read two aapt2-isms found in AAR values XML: <id name=".."/> and
# re-declared formats of android: attrs inside declare-styleable. Rewrite them.
for f in "$T"/aars/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
         -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
         -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' "$f"
done

# aapt v1 rejects forward @id/ references in layouts (aapt2 allows them): make them @+id/.
for f in "$T"/aars/*/res/layout*/*.xml; do
  [ -f "$f" ] && sed -i 's#"@id/#"@+id/#g' "$f"
done

RES="-S src/main/res"
PKGS=""
for d in "$T"/aars/*/; do
  [ -d "${d}res" ] && RES="$RES -S ${d}res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && PKGS="$PKGS${PKGS:+:}$p"
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"

set -x  # echo the aapt command
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  --custom-package "$PKG" \
  --extra-packages "$PKGS" \
  -F "$T/resources.ap_"
set +x

# The engine stand-in goes where an APK keeps its native library (NativeLibExtractor reads it there).
mkdir -p "$T/engine/lib/armeabi-v7a"
cp stubs/engine/libopenvpn "$T/engine/lib/armeabi-v7a/libopenvpn.so"
(cd "$T/engine" && zip -q "$T/resources.ap_" lib/armeabi-v7a/libopenvpn.so)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
[ -d src/main/assets ] && echo "android_merged_assets=$BASE/src/main/assets" >> "$T/test-classes/com/android/tools/test_config.properties"
exit 0
