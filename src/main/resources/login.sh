#!/bin/sh
# Run after a portal login: login.sh <ip> <values of the wifi.agent.radius.atrubute.* attributes>
echo "$(date '+%F %T') login $*" >> "${WIFI_AGENT_SCRIPT_LOG:-/tmp/wifi_agent_scripts.log}"
