#!/usr/bin/env bash
# Unpacks every AAR (classes.jar into the class output, res/ for aapt), builds R.java and the resource package from the app's manifest and res/ plus every unpacked AAR's
# res/, then writes the test_config.properties through which Robolectric finds them.
set -eu
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes/com/android/tools"
for f in "$aar"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    [ -f "$d/classes.jar" ] && (cd "$target/classes" && jar xf "$d/classes.jar")
    # Debian's aapt knows <item type="id">, not the newer <id> tag.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
done
res_args=(-S "$base/src/main/res")
extra=()
for d in "$aar"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # AARs whose classes read their own R get an R in their own package.
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
IFS=: ; packages="${extra[*]}"; unset IFS
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zcm.zcm_application
PROPS
