#!/usr/bin/env bash
# Makes the stand-in server's certificate (self-signed, every host name in stubs/hosts as a SAN) in
# target/stub-tls/server.p12, and the trust store the test JVM uses, trust.p12, holding only it.
# target/stub-tls/hosts is stubs/hosts pointed at the address the server binds ($2).
set -euo pipefail
base=$1
out=$base/target/stub-tls
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
trap 'sed "s/^127\.0\.0\.1 /${2:-127.0.0.1} /" "$base/stubs/hosts" > "$out/hosts"' EXIT
if [ -f "$out/trust.p12" ] && [ "$out/trust.p12" -nt "$base/stubs/hosts" ]; then exit 0; fi
rm -rf "$out" && mkdir -p "$out"
san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/hosts")
"$keytool" -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server -ext "san=$san,ip:127.0.0.1" 2>/dev/null
"$keytool" -exportcert -keystore "$out/server.p12" -storepass changeit -alias stub -file "$out/stub.crt" 2>/dev/null
"$keytool" -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -file "$out/stub.crt" 2>/dev/null
