#!/bin/bash
# Usage (from the repo root, after `mvn -B verify`): bin/start-node.sh N [-Ekey=value ...]
# Starts local node N (HTTP 920N, transport 930N) of cluster security-local with the plug-in,
# and the stand-in Guardian on 127.0.0.1:8380 if nothing listens there.
set -euo pipefail
n=${1:?usage: bin/start-node.sh N [-Ekey=value ...]}; shift
v=5.6.16 home=$PWD/target/node-$n
[ -f target/dist/elasticsearch-$v.zip ] || mvn -B -q dependency:copy \
  -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:$v:zip -DoutputDirectory=target/dist
[ -d "$home" ] || { unzip -q target/dist/elasticsearch-$v.zip -d target/tmp-$n && mv target/tmp-$n/elasticsearch-$v "$home" && rmdir target/tmp-$n; }
[ -d "$home/plugins/security" ] || "$home/bin/elasticsearch-plugin" install -s --batch "file://$PWD/target/security-$v.zip"
sed -i -e '/CMS\|ConcMarkSweep/d' -e 's/^-Xm\([sx]\).*/-Xm\1512m/' "$home/config/jvm.options"
cat > "$home/config/elasticsearch.yml" <<YML
cluster.name: security-local
node.name: node-$n
security.enable: true
network.host: 127.0.0.1
http.port: 920$n
transport.tcp.port: 930$n
discovery.zen.ping.unicast.hosts: ["127.0.0.1:9301", "127.0.0.1:9302"]
YML
if ! (exec 3<>/dev/tcp/127.0.0.1/8380) 2>/dev/null; then
  nohup java -cp target/security-$v.jar io.zennenex.guardian.server.GuardianServer stubs/guardian-store.txt >target/guardian.log 2>&1 &
  echo "Guardian stand-in: pid $!, log target/guardian.log (stop: kill $!)"
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8380) 2>/dev/null && break; sleep 0.2; done
fi
if [ "$(id -u)" = 0 ]; then
  id es >/dev/null 2>&1 || useradd --system --no-create-home es
  chown -R es: "$home"
  runuser -u es -- "$home/bin/elasticsearch" -d -p "$home/pid" "$@"
else
  "$home/bin/elasticsearch" -d -p "$home/pid" "$@"
fi
echo "node-$n: http://127.0.0.1:920$n  log: $home/logs/security-local.log"
echo "stop: kill \$(cat $home/pid)"
