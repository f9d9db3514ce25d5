#!/bin/bash
# Makes com.vallevio.R and the resource table with Debian's aapt from the app's res and the AARs' res
# that Maven copied into target/aar; puts the AARs' classes into target/classes and tells Robolectric
# where the manifest and the resource table are.
set -e
cd target
rm -rf aar-x gen
mkdir -p aar-x gen classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt 10 predates some syntax of these AARs
  find "$d/res" -path '*values*' -name '*.xml' | xargs -r sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g'
  find "$d/res" -path '*layout*' -name '*.xml' | xargs -r sed -i 's/"@id\//"@+id\//g'
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.vallevio\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
