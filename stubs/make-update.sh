#!/usr/bin/env bash
# Remakes the files of the update stand-in: two builds of the app package (versionCode 1, the
# "installed" one, and 2, the update), signed with one throwaway key, the BLDP delta patch from 1 to 2,
# and the manifest naming their real sizes and SHA-256. Needs aapt2, apksigner, keytool and python3.
set -euo pipefail
cd "$(dirname "$0")"
out=data/updates.example/upstream-updates
mkdir -p "$out" installed-app
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
keytool -genkeypair -keystore "$tmp/sign.p12" -storetype PKCS12 -storepass android -alias cmod \
  -keyalg RSA -keysize 2048 -validity 10000 -dname CN=cmod-update-stand-in >/dev/null 2>&1
mkdir "$tmp/assets"
seq 1 3000 > "$tmp/assets/notes.txt"
for v in 1 2; do
  cat > "$tmp/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.caltania.cmod"
    android:versionCode="$v" android:versionName="1.$((v - 1))">
  <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
  <application android:label="Caltania" />
</manifest>
XML
  echo "build $v" >> "$tmp/assets/notes.txt"
  aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$tmp/AndroidManifest.xml" \
    -A "$tmp/assets" -0 txt -o "$tmp/unsigned-$v.apk"
  apksigner sign --ks "$tmp/sign.p12" --ks-pass pass:android --out "$tmp/cmod-$v.apk" "$tmp/unsigned-$v.apk"
done
cp "$tmp/cmod-1.apk" installed-app/cmod-1.apk
cp "$tmp/cmod-2.apk" "$out/cmod-2.apk"
python3 - "$tmp/cmod-1.apk" "$tmp/cmod-2.apk" "$out" <<'PY'
import hashlib, json, lzma, os, struct, sys
old, new = open(sys.argv[1], 'rb').read(), open(sys.argv[2], 'rb').read()
out = sys.argv[3]
# One copy of the common head, the differing middle as literal bytes, one copy of the common tail.
head = 0
while head < min(len(old), len(new)) and old[head] == new[head]:
    head += 1
tail = 0
while tail < min(len(old), len(new)) - head and old[-1 - tail] == new[-1 - tail]:
    tail += 1
ops = [(1, 0, head), (2, len(new) - head - tail, 0), (1, len(old) - tail, tail)]
sha = lambda b: hashlib.sha256(b).digest()
patch = b'BLDP' + struct.pack('<HHq32sq32si', 1, 0, len(old), sha(old), len(new), sha(new), len(ops))
patch += b''.join(struct.pack('<bqq', *op) for op in ops)
patch += lzma.compress(new[head:len(new) - tail], format=lzma.FORMAT_XZ, check=lzma.CHECK_CRC64)
open(os.path.join(out, 'cmod-1-to-2.bldp'), 'wb').write(patch)
base = 'https://updates.example/upstream-updates/'
manifest = {
    'packageName': 'com.caltania.cmod', 'versionCode': 2, 'versionName': '1.1',
    'notes': 'Stand-in release built by stubs/make-update.sh.',
    'apkUrl': base + 'cmod-2.apk', 'size': len(new), 'sha256': sha(new).hex(),
    'patches': {sha(old).hex(): {'url': base + 'cmod-1-to-2.bldp', 'sha256': sha(patch).hex(), 'size': len(patch)}},
}
open(os.path.join(out, 'update.json'), 'w').write(json.dumps(manifest, indent=2) + '\n')
PY
