#!/bin/bash
# Stand-in for the network failover script that the general server's Worker runs every 5 seconds
# (sudo -u root bash /opt/dravavia/scripts/failover.sh). The real script switches the network
# interface; this one only prints the interface in use, taken from FAILOVER_INTERFACE (default eth0).
echo "${FAILOVER_INTERFACE:-eth0}"
