#!/usr/bin/env bash
# Unpacks the AARs that Maven fetched into target/classes, compiles their resources and the app's
# with aapt2, links one resource table (the app's ids kept from R.java) and writes the libraries'
# R classes and the Robolectric test config.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/res-flat" "$t/r-java" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/res-flat" "$t/classes" "$t/generated-sources/r" "$t/test-config/com/android/tools"

links=() packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$t/classes"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # The framework table is API 29: drop newer qualifiers and attributes.
    rm -rf "$dir"/res/*-v3[0-9]*
    grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
    aapt2 compile --dir "$dir/res" -o "$t/res-flat/$name.zip"
    links+=(-R "$t/res-flat/$name.zip")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$t/res-flat/app.zip"
links+=(-R "$t/res-flat/app.zip")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.caltania\.cmod$' | paste -sd:)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

link() {
  aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    "${links[@]}" "${assets[@]}" "$@"
}
# First pass names every resource; the second gives the app's resources the ids that R.java holds.
link -o "$t/resources-pass1.ap_" --emit-ids "$t/emitted-ids.txt"
python3 - "$base/src/main/java/com/caltania/cmod/R.java" "$t/emitted-ids.txt" > "$t/stable-ids.txt" <<'PY'
import re, sys
values, kind = {}, None
for line in open(sys.argv[1]):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
    if m and kind != 'styleable':
        values[(kind, m.group(1))] = int(m.group(2), 0)
for line in open(sys.argv[2]):
    name = line.split(' = ')[0].strip()
    kind, res = name.split(':', 1)[1].split('/', 1)
    key = (kind, re.sub(r'[.:-]', '_', res))
    if key in values:
        print(f'{name} = 0x{values[key]:08x}')
PY
link -o "$t/resources.ap_" --stable-ids "$t/stable-ids.txt" --java "$t/r-java" --extra-packages "$extra"
# The app's own R is R.java in the sources; keep only the libraries' R classes.
rm -f "$t/r-java/com/caltania/cmod/R.java"
cp -r "$t/r-java/." "$t/generated-sources/r/"
# androidx.core reads android:lStar, which the API 29 table lacks: point it at the library's own lStar.
grep -rl 'ColorStateListItem_lStar=' "$t/generated-sources/r" |
  xargs -r sed -i 's/^\( *public static final int ColorStateListItem_\)lStar=\([0-9]*\);/&\n\1android_lStar=\2;/'

cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.caltania.cmod
PROPS
