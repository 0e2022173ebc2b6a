#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts every AAR's classes into target/classes, makes the
# R classes and target/resources.ap_ with Debian's aapt from src/main/res and every AAR's res, and
# writes the config that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
rm -rf "$t/aar-x" "$t/res-staged" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/res-staged" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  # support-compat gives only its classes (GraphView calls them); aapt v1 reads the other res after two fixes.
  if [ -d "$dir/res" ] && [[ $name != support-compat* ]]; then
    cp -r "$dir/res" "$t/res-staged/$name"
    find "$t/res-staged/$name" -name '*.xml' -exec sed -i \
      -e 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$t/res-staged/$name")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar, whose attribute (API 31) aapt v1 cannot take.
find "$t/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*public static final int ColorStateListItem_\)lStar\( *=.*\)$/&\n\1android_lStar\2/' {} +
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=de.lorrovik.TurboTacho
PROPS
