#!/usr/bin/env bash
# Android build step that Maven has no plugin for, run by pom.xml in generate-sources: unpacks the
# AARs that Maven resolved (their classes go on the class path), links the app's, Capacitor's and
# the libraries' resources with Debian's aapt into R classes and the resource APK, and tells
# Robolectric where that APK, the manifest and the assets are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/assets $t/classes/com/android/tools $t/generated-sources/r

res=(-S src/main/res -S $cap/res)
pkgs=(com.getcapacitor.android)
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # Debian's aapt (API 29) knows neither android:lStar nor the <id name=…/> form.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
done

cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd :)" -F $t/resources.ap_
# androidx.core reads ColorStateListItem_android_lStar: point it at the item's own lStar attribute.
find $t/generated-sources/r -name R.java -exec sed -i \
    's/\(int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +

cat > $t/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.ralvanor.ralvanor
EOF
