#!/bin/sh
# Run once when the WiFi agent starts. Put the site's firewall set-up here, e.g. create the nat
# chain named by wifi.agent.iptables.chain and send web traffic it does not accept to the portal.
echo "$(date '+%F %T') init" >> "${WIFI_AGENT_SCRIPT_LOG:-/tmp/wifi_agent_scripts.log}"
