#!/usr/bin/env bash
# Builds the server and starts it in Apache Tomcat 9.0.98 (from Maven Central) in the foreground,
# with catalina.home laid out in target/server from 004_zaldavex/src/main/catalina, the vendor
# stand-ins of stubs/bin in its bin/, and the web applications of 004_zaldavex/src/main/webapp
# (admin at webapps/admin/ROOT, portal at webapps/application = /rap). The JVM finds 007's native
# library (target/native/libwraper.so, for TUNNEL_PROTOCOL https with SSL_SOCKET OPENSSL) through
# java.library.path.
set -euo pipefail
cd "$(dirname "$0")"
home=target/server
mvn -B -q -Dmaven.test.skip=true package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
mvn -B -q dependency:unpack -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory=target/tomcat-dist
rm -rf "$home"
cp -r target/tomcat-dist/apache-tomcat-9.0.98 "$home"
rm -rf "$home"/webapps/*
cp -r 004_zaldavex/src/main/catalina/. "$home"/
cp stubs/bin/* "$home"/bin/
cp -r 004_zaldavex/src/main/webapp/. "$home"/webapps/
mkdir -p "$home"/shared/lib
cp target/rap-1.0.jar "$home"/shared/lib/vps.jar
cp target/lib/*.jar "$home"/shared/lib/
sed -i 's#^shared\.loader=.*#shared.loader="${catalina.home}/shared/lib/*.jar"#' "$home"/conf/catalina.properties
export CATALINA_OPTS="${CATALINA_OPTS:-} -Djava.library.path=$PWD/target/native"
exec "$home"/bin/catalina.sh run
