/*
 * Builds an XML status report for this server and sends it to a remote host over TCP on port 5228.
 * The single entry point is sendStatusToMMP. It calls getStatusMessage, which reads queue sizes,
 * client watchdog state, two system parameters and the TES URL through the given DbApi, then shuts
 * that DbApi down. The report also carries certificate expiry dates, dm80 package versions from
 * dpkg, disk usage and network interfaces. The finished text is encrypted, Base64-encoded, framed
 * with 0x02/0x03 and written with writeUTF, split into pieces when long.
 */
package se.dravavia.dm80.systemwatch

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.net.UnknownHostException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.sql.SQLException
import java.util.StringTokenizer

import se.dravavia.dm80.common.cipher.SttCipher
import se.dravavia.dm80.common.database.Client
import se.dravavia.dm80.common.database.DbApi
import se.dravavia.dm80.common.database.MmpHelper
import se.dravavia.dm80.common.database.systemparameter.SystemParameter
import se.dravavia.dm80.common.logger.SttLogger
import se.dravavia.dm80.common.utility.Base64
import se.dravavia.dm80.rest.tes.misc.SystemRepository

@Suppress("SpellCheckingInspection")
object Mmp {

    /**
     * Entries are logged under the SystemWatch class's logger, not under Mmp.
     */
    private val logger = SttLogger.getLogger(SystemWatch::class.java)
    private const val PORT = 5228
    /**
     * Divisor for turning byte counts into whole megabytes; the Long division drops any remainder
     * before the value becomes a Double.
     */
    private const val BYTE_TO_MB = 1024 * 1024

    /**
     * These two control characters enclose each Base64 payload, so the frame's start and end can
     * be found in the stream.
     */
    private const val PKG_START = 0x2.toChar()
    private const val PKG_END = 0x3.toChar()
    private val cipher = SttCipher()

    /**
     * Encrypts the UTF-8 bytes of the message and wraps the Base64 text in PKG_START/PKG_END. Any
     * exception from encryption or encoding yields null instead of propagating.
     */
    private fun convertToString(message: String): String? {
        try {
            val cipheredMessage = cipher.EncryptMessage(message.toByteArray())
            return PKG_START.toString() + Base64.encodeBytes(cipheredMessage) + PKG_END
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * One <Queue> element per priority table, with the size taken directly from
     * DbApi.getSizeOfTable.
     */
    private fun createIPQueueXml(queueName: String, size: Int): String {
        return "<Queue>" +
                "<Name>$queueName</Name>" +
                "<Size>$size</Size>" +
                "</Queue>"
    }

    /**
     * The <LastFailure> element is left out entirely when lastFailure is null, so receivers see
     * only Name and IsAlive for such clients.
     */
    private fun createClientXml(clientName: String, alive: Boolean, lastFailure: String?): String {
        var xml = "<Client>" +
                "<Name>$clientName</Name>" +
                "<IsAlive>" + alive + "</IsAlive>"
        if (lastFailure != null) {
            xml += "<LastFailure>$lastFailure</LastFailure>"
        }
        xml += "</Client>"
        return xml
    }

    /**
     * The queue, client, peripheral, certificate, version and interface arguments are already XML
     * fragments and are pasted in as-is. A null DM80UUID or version interpolates as the text
     * "null".
     */
    private fun createStatusXml(dm80Name: String, sendThreshold: Int,
                                listOfQueues: String, listOfClients: String,
                                messageId: String, dateTime: String, DM80UUID: String?, diskSpace: Int,
                                logDiskSpace: Int, peripheralLog: String,
                                certLog: String, version : String?,tesHealthCheck : Boolean, sequencesUnifiedInterface: Int, alarmTextAndAlarmTypeFromUnifiedInterface: Int,
                                tesUrl: String, interfaceString : String) : String {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<Post>\n" +
                "   <MessageID>$messageId</MessageID>\n" +
                "   <DateTime>$dateTime</DateTime>\n" +
                "   <Data>\n" +
                "      <ServerStatus>\n" +
                "         <ServerName>$dm80Name</ServerName>\n" +
                "         <ReportTime>$sendThreshold</ReportTime>\n" +
                "         <ServerUUID>$DM80UUID</ServerUUID>\n" +
                "         <QueueList>$listOfQueues</QueueList>\n" +
                "         <ClientList>$listOfClients</ClientList>\n" +
                "         <UsedDiskSpace>$diskSpace</UsedDiskSpace>\n" +
                "         <UsedLogSpace>$logDiskSpace</UsedLogSpace>\n" +
                "         <TesHealth>$tesHealthCheck</TesHealth>\n" +
                "         <TesUrl>$tesUrl</TesUrl>\n" +
                "         <UnifiedInterface>$sequencesUnifiedInterface</UnifiedInterface>\n" +
                "         <AlarmTextUnifiedInterface>$alarmTextAndAlarmTypeFromUnifiedInterface</AlarmTextUnifiedInterface>\n" +
                "           $peripheralLog \n" +
                "           $certLog \n" +
                "           $version \n" +
                "           $interfaceString \n" +                
                "      </ServerStatus>\n" +
                "   </Data>\n" +
                "</Post>"
    }

    /**
     * Used space is 100 minus the free percentage, rounded up. For example, 30000 MB free of
     * 102400 MB gives 29.30 % free, so 70.70 becomes 71. If totalSpace is 0, the division gives
     * NaN, and NaN.toInt() returns 0.
     */
    private fun getUsedDiskSpace(path: String): Int {
        val diskFreeSpace = (File(path).freeSpace / BYTE_TO_MB).toDouble()
        val diskTotalSpace = (File(path).totalSpace / BYTE_TO_MB).toDouble()
        val percentage = 100 - diskFreeSpace / diskTotalSpace * 100
        return Math.ceil(percentage).toInt()
    }

    /**
     * Reads one X.509 certificate from the fixed cert directory and reports its notAfter date as
     * epoch milliseconds. A missing file or a parse failure returns null, so the caller simply
     * leaves that certificate out; use closes the stream on every path.
     */
    private fun isCertificateValid(certificateName: String): String? {
        val certPath = "/opt/dravavia/cert/$certificateName"
        val file = File(certPath)
        try {
            FileInputStream(file).use { inStream ->
                val cf = CertificateFactory.getInstance("X.509")
                val cert = cf.generateCertificate(inStream) as X509Certificate
                val certDate = cert.notAfter
                logger.debug("Certificate No use After $certDate")
                val sb = StringBuilder()
                sb.append("<Certificate>")
                sb.append("<Name>")
                sb.append(certificateName)
                sb.append("</Name>")
                sb.append("<ExpireDate>")
                sb.append(certDate.time)
                sb.append("</ExpireDate>")
                sb.append("</Certificate>")
                return sb.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logger.debug("Error when finding file in path $certPath")
            return null
        }
    }

    /**
     * Emits one <Interface> element per non-loopback, non-virtual interface, holding its display
     * name, up state and first site-local address. If getNetworkInterfaces throws SocketException,
     * whatever was collected so far is still returned. An empty list yields an empty string, so no
     * <Interfaces> wrapper appears in the report.
     */
    private fun getInterfaceList(): String {
        val interfaces = ArrayList<String>()
        try {
            logger.info("Full list of Network Interfaces:")
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                if (!intf.isLoopback && !intf.isVirtual) {
                    val enumIpAddr = intf.inetAddresses
                    var lastFoundAddress = ""
                    // The loop stops as soon as a site-local address has been found, so only the
                    // first one is kept. The address stays empty if the interface has none.
                    while (enumIpAddr.hasMoreElements() && lastFoundAddress.isNullOrBlank()) {
                        val inetAddress = enumIpAddr.nextElement()
                        val currentAddr = inetAddress
                        if (currentAddr.isSiteLocalAddress) {
                            lastFoundAddress = currentAddr.hostAddress;
                        }
                    }

                    val interfaceString = "<Interface>"+
                        "<Name>" + intf.displayName + "</Name>"+
                        "<IsUp>" + intf.isUp+ "</IsUp>"+
                        "<IpAddress>" + lastFoundAddress + "</IpAddress>"+
                        "</Interface>"

                    interfaces.add(interfaceString);
                    logger.info("    " + intf.name + " " + intf.displayName+"  " + lastFoundAddress);
                }
            }

        } catch (e: SocketException) {
            logger.info(" (error retrieving network interface list)");
        }

       if (!interfaces.isNullOrEmpty()) {
         return "<Interfaces>" + interfaces.joinToString(separator="")+"</Interfaces>"
       } else {
         return ""
       }

    }

    /**
     * Runs the command and scans its standard output. On each line containing "dm80", the first
     * token containing "dm80" and the token after it are appended. A dpkg line such as "ii
     * dm80-core 2.1.0 amd64 ..." contributes "dm80-core 2.1.0 ".
     */
    private fun execCmd(cmd: String):  String {
        val proc = Runtime.getRuntime().exec(cmd)
        val stdInput = BufferedReader(InputStreamReader(proc.inputStream))
        var line: String? = null
        val sb = StringBuilder()
        val arrList = ArrayList<String>()
        while ((stdInput.readLine()).also { line = it } != null) {
            arrList.add(line!!)
            if (line!!.contains("dm80")) {
                val st = StringTokenizer(line)
                // Set once the dm80 token is seen, so the very next token (the version column) is
                // taken and the scan of this line ends.
                var takeNext = false
                while (st.hasMoreTokens()) {
                    val tok = st.nextToken()
                    if (takeNext) {
                        sb.append(tok).append(" ")
                        break
                    }
                    if (tok.contains("dm80")) {
                        takeNext = true;
                        sb.append(tok).append(" ")
                    }
                }
            }
        }
        val module = sb.toString()
        return "<Version>$module</Version>"
    }

    /**
     * The two system parameters are sent as 1 or 0 rather than true or false.
     */
    private fun convertToDatabaseFormat(bool: Boolean): Int {
        return if (bool) 1 else 0
    }

    /**
     * Returns null when dbApi is null, or when any DbApi call throws SQLException. In either case
     * sendStatusToMMP sends nothing. The finally block shuts the DbApi down on both success and
     * failure, so callers cannot reuse it after this call.
     */
    private fun getStatusMessage(dbApi: DbApi?, dm80Name: String, sendThreshold: Int, systemWatchThreshold: Int): String? {
        if (dbApi == null) {
            return null
        }
        var message: String? = null
        val mmpHelper = MmpHelper()
        try {
            val queues = StringBuilder()
            queues.append(createIPQueueXml("IpQueue_ExclusivePrio", dbApi.getSizeOfTable("IpQueue_ExclusivePrio")))
            queues.append(createIPQueueXml("IpQueue_HighPrio", dbApi.getSizeOfTable("IpQueue_HighPrio")))
            queues.append(createIPQueueXml("IpQueue_MediumPrio", dbApi.getSizeOfTable("IpQueue_MediumPrio")))
            val sizeOfTable = dbApi.getSizeOfTable("IpQueue_LowPrio")
            queues.append(createIPQueueXml("IpQueue_LowPrio", sizeOfTable))
            // The threshold is multiplied by 60 before the watchdog query, so 5 is passed as 300.
            val availableClients: List<Client> = dbApi.getStatusFromClientWatchdog(systemWatchThreshold * 60)
            val clients = StringBuilder()
            for (c in availableClients) {
                val clinetName = c.clinetName
                clients.append(createClientXml(clinetName, c.isAlive, c.getLastFailure()))
            }

            val certLog = StringBuilder()
            // Each certificate is added only if it could be read, so the list may hold zero, one
            // or two entries.
            val cert = isCertificateValid("certificate.crt")
            val tunCert = isCertificateValid("wildcard_tuncore_net.crt")
            if (cert != null)
                certLog.append(cert)
            if (tunCert != null)
                certLog.append(tunCert)
            // Any exception from running dpkg is caught here and turned into an empty string. A
            // failing dpkg therefore never aborts the whole report.
            var version: String?=null
            // If the command fails, version is left empty.
            try {
                val versionCmd = "dpkg -l"
                version = execCmd(versionCmd)
            } catch (ex: Exception) {
                logger.warn("Could not read package versions. Reason:", ex)
                version = ""
            }

            val tesHealthCheck = dbApi.hasTesConnection();

            val sequencesUnifiedInterface = dbApi.SystemParameter(SystemParameter.Bool.UseAlarmSequencesFromUnifiedInterface);
            val alarmTextAndAlarmTypeFromUnifiedInterface = dbApi.SystemParameter(SystemParameter.Bool.UseAlarmTextAndAlarmTypeFromUnifiedInterface);

            val systemRepository = SystemRepository();
            val tesUrl = systemRepository.getTesUrl(dbApi.con);

            val interfaceString = getInterfaceList();
            logger.info("getInterfaceList() : " + interfaceString);

            // Disk usage is measured for the root filesystem and for /var/log separately.
            message = createStatusXml(dm80Name, sendThreshold,
                    queues.toString(), clients.toString(),
                    dbApi.newMessageId, dbApi.currentDateTime,
                    dbApi.getDM80ClinetId(), getUsedDiskSpace("/"), getUsedDiskSpace("/var/log"),
                    mmpHelper.peripheralLogAsXML, certLog.toString(), version,tesHealthCheck,
                    convertToDatabaseFormat(sequencesUnifiedInterface),
                    convertToDatabaseFormat(alarmTextAndAlarmTypeFromUnifiedInterface), tesUrl, interfaceString);
            logger.debug("sendStatusToMMP() message to send: $message")
        } catch (se1: SQLException) {
            logger.warn("sendStatusToMMP() failed because db is down. Reason:", se1)
        } finally {
            // Runs even after an SQLException, before the possibly null message is returned.
            dbApi.shutdown()
        }
        return message
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun sendStatusToMMP(dbApi: DbApi?, address: String, dm80Name: String, sendThreshold: Int, systemWatchThreshold: Int) {
        // Stops before opening any socket when there is no message to send.
        val message = getStatusMessage(dbApi, dm80Name, sendThreshold, systemWatchThreshold) ?: return

        var socket: Socket? = null
        var dos: DataOutputStream? = null
        try {
            socket = Socket(address, PORT)

            // Closing this socket also closes this stream. That is why both are closed separately,
            // each with ignored IOExceptions, in the finally block below.
            dos = DataOutputStream(socket.getOutputStream())

            // The !! turns a failed encryption (null) into a NullPointerException, which none of
            // the catch clauses below handle.
            val parsedMessage = convertToString(message)!!

            // writeUTF accepts at most 65535 encoded bytes. The payload is Base64 plus two control
            // characters, all one byte each, so any string under 65000 characters fits in one
            // frame.
            if (parsedMessage.length < 65000) {
                dos.writeUTF(parsedMessage)
                dos.flush()
            } else {
                // Ceiling division that matches the number of pieces chunked produces. For
                // example, 130001 characters gives 2 + 1 = 3, and 130000 gives exactly 2.
                val chunksSize = parsedMessage.length / 65000 + (if (parsedMessage.length % 65000 == 0) 0 else 1)
                val chunked = parsedMessage.chunked(65000)
                for (chunk in chunked) {
                    // Every piece goes out as its own writeUTF frame with its own two-byte length
                    // prefix. The frame markers therefore appear only at the start of the first
                    // piece and the end of the last.
                    dos.writeUTF(chunk)
                    dos.flush()
                }
                logger.info("all $chunksSize chunks have been sent for total size of ${parsedMessage.length}")
            }

            // Wait some time (5 seconds), before closing the connection
            Thread.sleep(5000)
        } catch (e: UnknownHostException) {
            // Host lookup failures and refused connections are only logged; the status report for
            // this cycle is dropped.
            logger.error("MMP at host $address:$PORT unreachable: ${e.message}")
        } catch (e: ConnectException) {
            logger.error("MMP at host $address:$PORT unreachable: ${e.message}")
        } catch (e: InterruptedException) {
            // Do nothing, we got interrupted in our sleep
        } catch (e: IOException) {
            logger.error("MMP at host $address:$PORT unreachable.", e)
        } finally {
            // The socket is closed first, so the later dos.close() may fail while flushing to an
            // already closed stream; that IOException is ignored.
            if (socket != null) {
                try {
                    logger.debug("Closing Socket")
                    socket.close()
                } catch (ignored: IOException) {
                }

            }
            try {
                if (dos != null) {
                    dos.close()
                }
            } catch (ignored: IOException) {
            }
        }
    }
}
