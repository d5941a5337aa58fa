#!/usr/bin/env bash
# Joins the AARs that Maven copied into target/aar to the build: their classes.jar (and libs/)
# go into target/classes, their res/ with the app's own into Debian's aapt, which writes R.java
# for every package and the resources apk (with the app's assets) that Robolectric loads (named in test_config.properties).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
sources=(-S "$base/src/main/res")
packages=com.teltetix.ezdisplay:app
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aar/$name/"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  manifest="$aar"AndroidManifest.xml
  [ -f "$manifest" ] || continue
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)"
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    # aapt v1 doesn't read the <id name="..."/> shorthand: give it a copy in the long form.
    copy="$target/aar-res/$name"
    rm -rf "$copy" && mkdir -p "$copy" && cp -r "$aar"res/. "$copy"
    grep -rl '<id name=' "$copy" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    sources+=(-S "$copy")
  fi
done

aapt package -f --auto-add-overlay -m -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${sources[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$packages" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.teltetix.mitenor
PROPS
