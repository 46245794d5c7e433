#!/usr/bin/env bash
# Unpacks the AAR libraries, merges the assets and makes R and the resource apk with Debian's aapt;
# writes the test config through which Robolectric finds them. Called by Maven with the build folder.
set -euo pipefail
out=$1
aar=$out/aar
mkdir -p "$aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/assets"
for f in "$out"/aars/all/*.aar; do
  n=$(basename "$f" .aar)
  [[ -d $aar/$n ]] || unzip -qo "$f" -d "$aar/$n"
  dest=$out/test-classes
  [[ -f $out/aars/main/$n.aar ]] && dest=$out/classes
  [[ -f $aar/$n/classes.jar ]] && unzip -qo "$aar/$n/classes.jar" -d "$dest"
done
rm -rf "$out/assets" && mkdir -p "$out/assets/www"
[[ -d src/main/assets ]] && cp -r src/main/assets/. "$out/assets/"
cp node_modules/cordova-android/bin/templates/project/assets/www/cordova.js "$out/assets/www/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$aar/com.android.support.recyclerview-v7/res" -S "$aar/info.hoang8f.android-segmented/res" \
  -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.apk" \
  --extra-packages android.support.v4:android.support.design:android.support.v7.recyclerview:info.hoang8f.android.segmented
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.apk
android_custom_package=com.wellatec.ihome.mobile.release.manager
PROPS
