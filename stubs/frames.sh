#!/usr/bin/env bash
# Starts three frame stand-ins (stubs/frame.py) on private addresses inside a network namespace that
# this script makes (ip netns and a veth pair; needs root), runs the given command with the
# addresses in ZOETROPE_FRAMES, then stops the frames and removes the namespace.
#   ZOETROPE_FRAMES          "zoe frame with token, zoe frame, ink frame" (space separated)
#   ZOETROPE_TOKEN           the first frame's Remote token
#   ZOETROPE_ADMIN_PASSWORD  every frame's Advanced Admin password
#   ZOETROPE_OFFLINE         an address in the same network where no frame answers
# Usage: bash stubs/frames.sh COMMAND [ARGS...]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
ns=zoetrope-frames net=10.77.0
logs=${FRAME_LOGS:-target/frames}
stop() {
  ip netns pids $ns 2>/dev/null | xargs -r kill 2>/dev/null || true
  ip link del zt-host 2>/dev/null || true
  ip netns del $ns 2>/dev/null || true
}
stop
trap stop EXIT
ip netns add $ns
ip link add zt-host type veth peer name zt-frame
ip link set zt-frame netns $ns
ip addr add $net.1/24 dev zt-host
ip link set zt-host up
ip netns exec $ns ip link set lo up
ip netns exec $ns ip link set zt-frame up
mkdir -p "$logs"
export ZOETROPE_TOKEN=alpha-token ZOETROPE_ADMIN_PASSWORD=open-sesame ZOETROPE_OFFLINE=$net.9
ip netns exec $ns ip addr add $ZOETROPE_OFFLINE/24 dev zt-frame
frame() { # address name profile serial token
  ip netns exec $ns ip addr add "$1/24" dev zt-frame
  ip netns exec $ns python3 "$here/frame.py" --bind "$1" --name "$2" --profile "$3" --serial "$4" --token "$5" \
    --admin-password "$ZOETROPE_ADMIN_PASSWORD" > "$logs/$1.log" 2>&1 &
}
frame $net.2 Atelier zoe ZA-1001 "$ZOETROPE_TOKEN"
frame $net.3 Bureau zoe ZB-1002 ""
frame $net.4 Cellar ink IC-1003 ""
export ZOETROPE_FRAMES="$net.2 $net.3 $net.4"
for address in $ZOETROPE_FRAMES; do
  for _ in $(seq 50); do
    curl -sf "http://$address/api/mobile/v1/identity" > /dev/null && break
    sleep 0.1
  done
done
"$@"
