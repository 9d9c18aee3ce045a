#!/usr/bin/env bash
# The local server's setting (see stubs/localserver/LocalServer.java), made into DIR:
#   hosts       the JVM's hosts file (-Djdk.net.hosts.file): the app's hosts at IP
#   server.p12  the server's key and certificate (made once; names every host)
#   trust.p12   the trust store (-Djavax.net.ssl.trustStore) holding that certificate
# usage: local-server.sh DIR IP JAVA_HOME
set -euo pipefail
dir=$1 ip=$2 java_home=$3
hosts=(api.service.example api.upload.example logs.example api.example img.example media.example
       share.example live-api.service.example)
hosts+=(restsdk.amap.com)   # AMap's place-search and input-tip service (stubs/localserver/AMapSearch.java)
mkdir -p "$dir"
{
  echo "127.0.0.1 localhost"
  echo "$ip ${hosts[*]}"
} > "$dir/hosts"
keytool=$java_home/bin/keytool
[ -x "$keytool" ] || keytool=keytool
# a new certificate when there is none or the host list changed
if [ ! -f "$dir/trust.p12" ] || [ "$(cat "$dir/cert-hosts" 2>/dev/null)" != "${hosts[*]}" ]; then
  rm -f "$dir/server.p12" "$dir/server.crt" "$dir/trust.p12"
  san=$(printf 'dns:%s,' "${hosts[@]}")
  "$keytool" -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=local server" \
    -ext "SAN=${san%,}" >/dev/null 2>&1
  "$keytool" -exportcert -keystore "$dir/server.p12" -storepass changeit -alias server -rfc \
    -file "$dir/server.crt" >/dev/null 2>&1
  "$keytool" -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias server -file "$dir/server.crt" >/dev/null 2>&1
  echo "${hosts[*]}" > "$dir/cert-hosts"
fi
