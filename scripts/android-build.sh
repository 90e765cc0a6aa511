#!/usr/bin/env bash
# Build step that Maven can't do alone: puts the classes of the unpacked AARs on the class path
# and compiles the manifest and resources with aapt for Robolectric.
# Usage: scripts/android-build.sh main|test <framework-res.apk>
set -euo pipefail
kind=$1 framework=$2
out=target/classes
[ "$kind" = test ] && out=target/test-classes
mkdir -p "$out"
for aar in target/aar/"$kind"/*.aar; do
  dir=${aar%.aar}/
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
done
rm -rf "$out"/module-info.class "$out"/META-INF/versions
[ "$kind" = main ] || exit 0

# Resources: the app's own plus the libraries', each library getting its R class with the linked ids.
args=() packages=()
for dir in target/aar/main/*/; do
  if [ -d "$dir"res ] && [ -n "$(ls -A "$dir"res)" ]; then
    # aapt (version 1) reads <item type="id"> where newer tools write the <id> shorthand, and its
    # framework (API 29) has no android:lStar.
    res=target/libres/$(basename "$dir") && rm -rf "$res" && mkdir -p "$res" && cp -r "$dir"res/. "$res"
    find "$res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    args+=(-S "$res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)")
  fi
done
rm -rf target/generated-r && mkdir -p target/generated-r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$framework" -F target/resources.ap_ -J target/generated-r
rm target/generated-r/com/wj/kidsmath/R.java  # the app's own R.java, with the same ids, is in src/main/java
find target/generated-r -name R.java > target/generated-r/sources.txt
javac -nowarn -d "$out" @target/generated-r/sources.txt

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.wj.kidsmath
EOF
