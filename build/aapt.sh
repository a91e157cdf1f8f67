#!/bin/bash
# Called by the pom at generate-sources, after the AARs were copied to target/aar (tests' to target/aar/test).
# Unpacks each AAR: its classes.jar and libs/*.jar into target/classes (target/test-classes for the tests'),
# its res to link. Then aapt v1 links src/main/res and the AARs' res against framework-res (API 29) into
# target/resources.ap_ and writes R.java for the app, com.evdeno.admoblib and every AAR package, with
# BuildConfig beside them, in target/generated-sources/android.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target X=$PWD/target/aar-x GEN=$PWD/target/generated-sources/android
rm -rf "$X" "$GEN" && mkdir -p "$X/ids/values" "$GEN/com/lorlavel/contactsapp" "$T/classes" "$T/test-classes"

unpack() { # aar, dir for its classes
  local d=$X/$(basename "$1" .aar) j
  mkdir -p "$d" && (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
  done
}
res=(-S src/main/res) pkgs=com.evdeno.admoblib
for aar in "$T"/aar/*.aar; do
  unpack "$aar" "$T/classes"
  d=$X/$(basename "$aar" .aar)
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
for aar in "$T"/aar/test/*.aar; do unpack "$aar" "$T/test-classes"; done

# aapt v1 fix-ups of the AARs' values: <id> tags, format= on android: attrs in styleables
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
# every @+id/ of app and AARs declared up front (aapt v1 refuses a forward @id/x)
{ echo '<resources>'
  grep -rhoE '@\+id/\w+["<]' src/main/res "$X"/*/res | sed 's|@+id/\(.*\).|  <item type="id" name="\1"/>|' | sort -u
  echo '</resources>'; } > "$X/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -S "$X/ids" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$T/resources.ap_" --extra-packages "$pkgs"

cat > "$GEN/com/lorlavel/contactsapp/BuildConfig.kt" <<'KT'
package com.lorlavel.contactsapp

object BuildConfig {
    const val APPLICATION_ID = "com.lorlavel.contactsapp"
}
KT
