#!/usr/bin/env bash
# recomputes the leave-out list: adds every file that fails, repeats until the compile passes
cd "${1:-.}"
for i in $(seq 1 30); do
  mvn -q -o compile > /tmp/lo.$$.log 2>&1 && { echo "compiles after $i"; exit 0; }
  files=$(grep -o 'src/main/java/[^:]*\.java' /tmp/lo.$$.log | sed 's#src/main/java/##' | sort -u)
  [ -z "$files" ] && { echo "error not in a file"; tail -20 /tmp/lo.$$.log; exit 1; }
  for f in $files; do
    grep -q "<exclude>$f</exclude>" pom.xml || sed -i "s#\t\t\t\t\t\t<!-- LEAVE-OUT -->#\t\t\t\t\t\t<exclude>$f</exclude>\n\t\t\t\t\t\t<!-- LEAVE-OUT -->#" pom.xml
  done
done
