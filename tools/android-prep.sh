#!/usr/bin/env bash
# Android packaging steps that Maven has no plugin for, run by the pom in generate-sources:
# puts the classes of each AAR library on one class-path folder, links the app's and the
# libraries' resources with Debian's aapt, writes R classes for the library packages and the
# Robolectric test config that points at the linked resources.
set -euo pipefail
T="$1"                       # ${project.build.directory}
SRC="$2"                     # ${app.src}: the build's copy of src/main/java
FRAMEWORK="$3"               # framework-res.apk given to aapt -I
BASE="$4"                    # ${project.basedir}

unpack_classes() {           # $1 = folder of .aar files, $2 = class folder
  rm -rf "$2" && mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp="$(mktemp -d)"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -e "$j" ] && unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$2" 2>/dev/null || true
    done
    rm -rf "$tmp"
  done
}
unpack_classes "$T/aars/main" "$T/aar-classes"
# test-only libraries: the AARs of the test scope that main does not have
mkdir -p "$T/aars/test-only"
rm -f "$T/aars/test-only"/*.aar
for aar in "$T/aars/all"/*.aar; do
  [ -e "$T/aars/main/$(basename "$aar")" ] || cp "$aar" "$T/aars/test-only/"
done
unpack_classes "$T/aars/test-only" "$T/aar-test-classes"

# resources: the app's, then each main library's default values and plain drawable/layout folders
RES="$T/aar-res"; rm -rf "$RES"; mkdir -p "$RES"
S_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for aar in "$T/aars/main"/*.aar; do
  name="$(basename "$aar" .aar)"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$RES/$name" 2>/dev/null || continue
  pkg="$(grep -o 'package="[^"]*"' "$RES/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  if [ -d "$RES/$name/res" ]; then
    # translations are left out: the app's text is its own Chinese
    find "$RES/$name/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*/[a-z]+-([a-z]{2,3}|b\+[^/]*)(-r[A-Z]{2})?(-[^/]*)?' -exec rm -rf {} +
    # aapt1 knows neither the <id> tag nor attributes newer than Debian's framework (API 29)
    find "$RES/$name/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/android:lStar/d' {} +
    S_ARGS+=(-S "$RES/$name/res")
  fi
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
GEN="$T/generated-r"; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$BASE/src/main/AndroidManifest.xml" "${S_ARGS[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# the app's own R.java is the committed one; the libraries' R classes join the sources
rm -f "$GEN/com/solvolix/app/R.java"
cp -r "$GEN"/. "$SRC"/

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.solvolix.app
PROPS
