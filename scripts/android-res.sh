#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Unpacks the AAR dependencies listed by
# dependency:build-classpath, puts their classes on the class path, compiles all resources with
# aapt v1, generates R.java files and writes Robolectric's test_config.properties.
set -euo pipefail
T=$(realpath -m "${1:-target}")
FW=/usr/share/android-framework-res/framework-res.apk
NO_R=" androidx.viewpager "   # packages whose R.java is committed under src/main/java
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] || { echo "aapt, unzip or $FW missing: run .ci/run once, or apt-get install aapt android-framework-res unzip" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=()

fix_res() { # aapt2-era values XML -> aapt v1
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
}

unpack() { # $1 = list file, $2 = class output dir, $3 = "res" to take resources too
  for aar in $(tr ':' ' ' < "$1"); do
    d="$T/aar/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue
    unzip -q "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    [ "$3" = res ] || continue
    [ -d "$d/res" ] && { fix_res "$d/res"; res+=(-S "$d/res"); }
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # generate an R only for packages whose classes read their own R
    if [[ "$NO_R" != *" $pkg "* ]] && unzip -p "$d/classes.jar" | grep -a "${pkg//.//}/R\\$" >/dev/null; then
      pkgs+=("$pkg")
    fi
  done
}
unpack "$T/aar-main.txt" "$T/classes" res
unpack "$T/aar-test.txt" "$T/test-classes" classes-only

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
