#!/bin/sh
# Starts the app: Robolectric hosts MainActivity against the stand-in server of stubs/ on port 443.
# A key for app.produto.example and contas.produto.example, the trust store and a hosts file that
# points both names at 127.0.0.1 are made once in target/iniciar. Extra -D options go to the JVM,
# e.g. ./iniciar.sh -Drota=/#/agenda -Dwebview=84.0 -Dusuario=bia
set -e
cd "$(dirname "$0")"
T="$PWD/target/iniciar"
mkdir -p "$T"
if [ ! -f "$T/confianca.p12" ]; then
    keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.produto.example \
        -ext SAN=dns:app.produto.example,dns:contas.produto.example -storetype PKCS12 \
        -keystore "$T/chaves.p12" -storepass baitaos -keypass baitaos
    keytool -exportcert -alias servidor -keystore "$T/chaves.p12" -storepass baitaos -file "$T/servidor.crt"
    keytool -importcert -noprompt -alias servidor -file "$T/servidor.crt" -storetype PKCS12 \
        -keystore "$T/confianca.p12" -storepass baitaos
fi
printf '127.0.0.1 app.produto.example\n127.0.0.1 contas.produto.example\n' > "$T/hosts"
exec mvn -q test -Dtest=Iniciar -Diniciar.jvm="-Djdk.net.hosts.file=$T/hosts -Djavax.net.ssl.trustStore=$T/confianca.p12 -Djavax.net.ssl.trustStorePassword=baitaos $*"
