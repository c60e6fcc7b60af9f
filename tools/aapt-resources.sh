#!/usr/bin/env bash
# Links the app's res/ with the res/ of every AAR (already extracted to <build>/aar-res/<aar>/)
# using Debian's aapt against Debian's framework-res.apk, giving
#   <build>/generated-sources/aapt/**/R.java   one R for the app package and each library package
#   <build>/resources.ap_                      compiled resources + manifest, read by Robolectric
# usage: aapt-resources.sh <module-basedir> <build-dir>
set -euo pipefail
base=$1 out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "aapt-resources.sh: needs Debian's aapt and $fw (apt-get install aapt android-framework-res)" >&2; exit 1; }

# aapt (v1) predates some aapt2 syntax that newer AARs use: rewrite it in the extracted copies
find "$out"/aar-res/*/res -path '*/values*/*.xml' -print0 2>/dev/null | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$out"/aar-res/*/; do
  [ -d "$d/res" ] || continue   # an AAR without res/ has no R of its own to reference
  res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")

rm -rf "$out/generated-sources/aapt"; mkdir -p "$out/generated-sources/aapt"
# Debian's framework-res.apk is API 29: a <declare-styleable> entry naming a newer framework
# attribute (core's android:lStar, API 31) stops aapt. Such an entry becomes a local attribute
# "android_X", which keeps the R.styleable field name (Foo_android_X) that library code uses.
linked=no
for try in 1 2 3 4 5 6 7 8 9 10; do
  if aapt package -f -m --auto-add-overlay --no-version-vectors \
      -M "$manifest" -I "$fw" "${res_args[@]}" "${asset_args[@]}" \
      -J "$out/generated-sources/aapt" --extra-packages "$extra" \
      -F "$out/resources.ap_" 2> "$out/aapt.err"; then
    linked=yes; break
  fi
  attr=$(sed -n 's/.*unable to find attribute android:\([A-Za-z0-9_]*\).*/\1/p' "$out/aapt.err" | head -1)
  [ -n "$attr" ] || { cat "$out/aapt.err" >&2; exit 1; }
  echo "aapt: framework attribute android:$attr is newer than framework-res.apk; declaring it locally as android_$attr"
  grep -rl --include='*.xml' "<attr name=\"android:$attr\"" "$out"/aar-res/*/res | xargs -r sed -i "s#<attr name=\"android:$attr\"#<attr name=\"android_$attr\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"#g"
done
[ "$linked" = yes ] || { cat "$out/aapt.err" >&2; exit 1; }
echo "aapt: R for $app_pkg + $(echo "$extra" | tr : '\n' | wc -l) library packages, $(( ${#res_args[@]} / 2 )) res dirs -> $out/resources.ap_"
