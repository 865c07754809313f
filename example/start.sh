#!/usr/bin/env bash
# Starts the example with the stand-ins, after the README's build command (mvn install):
# prepares example/run/ as the installer lays it out (santesocial/api_lec, santesocial/cps),
# runs the installer there, starts the licence server stand-in, then the example.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
run=$PWD/example/run
rm -rf "$run"
mkdir -p "$run/santesocial/api_lec" "$run/santesocial/cps"
cp example/application.yml "$run/"

make -s -C stubs/api_lec OUT="$run/santesocial/api_lec"
cp stubs/api_lec/module/* "$run/santesocial/api_lec/"
bash stubs/cps-card/make-card.sh "$run/santesocial/cps/card"
ln -s "$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)" "$run/santesocial/cps/libcps_pkcs11_lux.so"
export SOFTHSM2_CONF="$run/santesocial/cps/card/softhsm2.conf"

(cd "$run" && "$JAVA_HOME/bin/java" -cp "$OLDPWD/target/classes" fr.solmedex.clients.installation.PropertiesConfiguration) | tail -c 4 | grep -q true
echo "application.yml written by the installer:" && cat "$run/application.yml"

"$JAVA_HOME/bin/java" stubs/licence-server/LicenceServer.java 18089 &
trap 'kill $! 2>/dev/null' EXIT
mvn -q -B -f example/pom.xml clean package -DskipTests
"$JAVA_HOME/bin/java" --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
    -Dspring.config.location="$run/application.yml" -jar example/target/example.jar
