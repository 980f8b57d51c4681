#!/usr/bin/env bash
# The resource step of the build (mvn generate-sources runs it after copying the AARs to target/aars).
# Unpacks each AAR's classes into target/classes, merges the app's res/, Capacitor's res/ and the AARs'
# res/ with Debian's aapt into target/resources.apk (with the assets), writes the R classes of Capacitor
# and of each AAR package to target/generated-sources/r, and points Robolectric at the APK through
# com/android/tools/test_config.properties. The checked-in R classes (com.lanrovo.mobile and
# androidx.coordinatorlayout) are not generated again; res/values/public.xml pins their ids.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
work=$target/aapt
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aar" "$work/assets" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
  [ -d "$dir/res" ] || continue
  # aapt v1 with Android 10's framework-res knows no res folder qualified -v30 or above, no
  # <id name=".."/> tag and no android:lStar. lStar becomes an attribute of the library's own, so
  # that the styleable field ColorStateListItem_android_lStar that androidx.core reads still exists.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ "$package" = androidx.coordinatorlayout ] || packages+=("$package")
  res+=(-S "$dir/res")
done

cp -r "$capacitor/assets/." src/main/assets/. "$work/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$work/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_custom_package=com.lanrovo.mobile
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$work/assets
EOF
