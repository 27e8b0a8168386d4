#!/bin/sh
# Run when a client is killed (logout, idle, agent stop): logout.sh <ip>
echo "$(date '+%F %T') logout $*" >> "${WIFI_AGENT_SCRIPT_LOG:-/tmp/wifi_agent_scripts.log}"
