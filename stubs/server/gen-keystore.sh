#!/bin/sh
# Usage: gen-keystore.sh HOSTS_FILE OUT_DIR IP
# Writes OUT_DIR/hosts (every name of HOSTS_FILE and this machine's hostname mapped to IP), OUT_DIR/server.p12
# (key + self-signed certificate, SAN = every name) and OUT_DIR/truststore.p12 (that certificate only).
# Password: changeit. Kept while newer than HOSTS_FILE and made for the same IP.
set -eu
src=$1; out=$2; ip=$3; pw=changeit
if [ "$out/truststore.p12" -nt "$src" ] && [ -f "$out/server.p12" ] && [ "$(cat "$out/ip" 2>/dev/null)" = "$ip" ]; then
  exit 0
fi
mkdir -p "$out"; rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt" "$out/hosts"
names=$( { sed 's/#.*//' "$src"; hostname; } | awk 'NF {print $1}' | sort -u)
for n in $names; do echo "$ip $n"; done > "$out/hosts"
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=jalrator-stub -ext "SAN=${san}ip:$ip" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass $pw -keypass $pw
keytool -exportcert -rfc -alias stub -keystore "$out/server.p12" -storepass $pw -file "$out/server.crt"
keytool -importcert -noprompt -alias stub -file "$out/server.crt" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass $pw
echo "$ip" > "$out/ip"
