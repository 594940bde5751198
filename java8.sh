#!/usr/bin/env bash
# Runs its arguments with JAVA_HOME at a private Java 8 JDK, set up the first time: Debian sid's openjdk-8,
# whose executables are pointed at sid's libc unpacked beside them (the system's packages stay untouched),
# and the Quasar and DJVM jars that the Corda node jar holds, installed into the local Maven repository.
set -e
dir=${JAVA8_DIR:-$HOME/.java8}
export JAVA_HOME=$dir/usr/lib/jvm/java-8-openjdk-$(dpkg --print-architecture)
export PATH=$JAVA_HOME/bin:$PATH
if ! "$JAVA_HOME/bin/javac" -version >/dev/null 2>&1; then
  command -v patchelf >/dev/null || { apt-get update -qq && apt-get install -y -qq patchelf; }
  apt=$dir/apt
  mkdir -p "$apt/lists/partial"
  echo "deb $(awk '/^URIs:/ {print $2; exit}' /etc/apt/sources.list.d/debian.sources) sid main" >"$apt/sid.list"
  o=(-o "Dir::Etc::SourceParts=$apt" -o Dir::Etc::SourceList=/dev/null -o "Dir::State::Lists=$apt/lists")
  apt-get "${o[@]}" -qq update
  (cd "$apt" && apt-get "${o[@]}" -qq download libc6 openjdk-8-jre-headless openjdk-8-jdk-headless)
  for deb in "$apt"/*.deb; do dpkg -x "$deb" "$dir"; done
  ld=$(find "$dir"/usr/lib/*-linux-gnu -maxdepth 1 -name 'ld-linux*')
  for f in $(find "$JAVA_HOME" -type f -path '*/bin/*'); do
    rpath=$(patchelf --print-rpath "$f" 2>/dev/null) || continue
    patchelf --force-rpath --set-interpreter "$ld" --set-rpath "$(dirname "$ld"):$rpath" "$f"
  done
fi
[ -e /etc/java-8-openjdk ] || ln -s "$dir/etc/java-8-openjdk" /etc/java-8-openjdk
if [ ! -e "$HOME/.m2/repository/net/corda/djvm/corda-djvm/1.1.1/corda-djvm-1.1.1.jar" ]; then
  mvn -B -q dependency:copy -Dartifact=net.corda:corda:4.9 -DoutputDirectory="$dir"
  (cd "$dir" && jar xf corda-4.9.jar quasar-core-0.7.14_r3.jar corda-djvm-1.1.1.jar)
  for jar in co.paralleluniverse:quasar-core:0.7.14_r3 net.corda.djvm:corda-djvm:1.1.1; do
    IFS=: read -r g a v <<<"$jar"
    mvn -B -q install:install-file -Dfile="$dir/$a-$v.jar" -DgroupId="$g" -DartifactId="$a" -Dversion="$v" -Dpackaging=jar
  done
fi
exec "$@"
