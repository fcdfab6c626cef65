/*
 * Maps an IPv4 address in dotted form to the name of a network operator by looking it up in a
 * fixed table of CIDR blocks. The static initializer builds the table from entries of name, start
 * address and prefix length, then sorts it by packed start address so that getISP can binary
 * search it. ipToInt turns dotted text into the 32-bit int that both table entries and lookups
 * use, and the nested range class tests membership by shifting that int down to its prefix bits.
 * getISP narrows the candidates by binary search, then walks backward through the sorted table to
 * reach a block that the search stepped past, returning null when no block holds the address.
 */
package com.quadeno.csm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All state is static and is filled once when the class loads. After the sort the table is only
 * read, so lookups never change it.
 */
public class VietnamISP {
    /**
     * Holds every block from the static initializer. Once that block finishes, the list is ordered
     * by signed packed start address, and getISP depends on that order.
     */
    private static final List<ISPIPRange> isps = new ArrayList<ISPIPRange>();
    static {
        // Each entry gives an operator name, the first address of the block and the prefix length.
        // The constructor parses the address at once, so a malformed entry anywhere in this block
        // throws during class initialization and leaves the class unusable. Entries are grouped by
        // name rather than by address; the sort at the end orders them, so a new entry can go
        // anywhere in this list.
        isps.add(new ISPIPRange("VNIX HN", "218.100.10.0", 24));
        isps.add(new ISPIPRange("VNIX HCM", "218.100.14.0", 24));
        isps.add(new ISPIPRange("VNIX ĐN", "218.100.60.0", 24));

        isps.add(new ISPIPRange("VNNIC HN", "203.119.8.0", 22));
        isps.add(new ISPIPRange("VNNIC HN", "203.119.60.0", 22));
        isps.add(new ISPIPRange("VNNIC HCM", "203.119.36.0", 22));
        isps.add(new ISPIPRange("VNNIC HCM", "203.119.68.0", 22));
        isps.add(new ISPIPRange("VNNIC ĐN", "203.119.44.0", 22));
        isps.add(new ISPIPRange("VNNIC ĐN", "203.119.64.0", 22));
        isps.add(new ISPIPRange("VNNIC ĐN", "203.119.58.0", 23));
        isps.add(new ISPIPRange("VNNIC Anycast", "202.47.142.0", 24));
        isps.add(new ISPIPRange("VNNIC Anycast", "42.96.6.0", 24));
        isps.add(new ISPIPRange("VNNIC Anycast", "42.96.8.0", 24));

        isps.add(new ISPIPRange("VDC", "203.162.0.0", 16));
        isps.add(new ISPIPRange("VDC", "203.210.128.0", 17));
        isps.add(new ISPIPRange("VDC", "221.132.0.0", 18));

        isps.add(new ISPIPRange("Viettel", "203.113.128.0", 18));
        isps.add(new ISPIPRange("Viettel", "220.231.64.0", 18));
        isps.add(new ISPIPRange("Viettel", "125.234.0.0", 15));
        isps.add(new ISPIPRange("Viettel", "117.0.0.0", 13));
        isps.add(new ISPIPRange("Viettel", "115.72.0.0", 13));
        isps.add(new ISPIPRange("Viettel", "27.64.0.0", 12));
        isps.add(new ISPIPRange("Viettel", "171.224.0.0", 11));
        isps.add(new ISPIPRange("Viettel", "116.96.0.0", 12));
        isps.add(new ISPIPRange("Viettel", "125.212.128.0", 17));
        isps.add(new ISPIPRange("Viettel", "125.214.0.0", 18));
        isps.add(new ISPIPRange("Viettel", "203.190.160.0", 20));

        isps.add(new ISPIPRange("VTC", "117.103.192.0", 18));

        isps.add(new ISPIPRange("VTN", "203.160.0.0", 23));
        isps.add(new ISPIPRange("VTN", "222.252.0.0", 14));
        isps.add(new ISPIPRange("VTN", "123.16.0.0", 12));
        isps.add(new ISPIPRange("VTN", "113.160.0.0", 11));
        isps.add(new ISPIPRange("VTN", "14.160.0.0", 11));
        isps.add(new ISPIPRange("VTN", "14.224.0.0", 11));
        isps.add(new ISPIPRange("VTN", "221.132.30.0", 23));
        isps.add(new ISPIPRange("VTN", "221.132.32.0", 21));

        isps.add(new ISPIPRange("SPT", "221.133.0.0", 19));
        isps.add(new ISPIPRange("SPT", "221.121.0.0", 18));
        isps.add(new ISPIPRange("SPT", "116.118.0.0", 17));
        isps.add(new ISPIPRange("SPT", "180.93.0.0", 16));

        isps.add(new ISPIPRange("SCTV", "112.197.0.0", 16));
        isps.add(new ISPIPRange("SCTV", "27.2.0.0", 15));

        isps.add(new ISPIPRange("ODS", "112.78.0.0", 20));
        isps.add(new ISPIPRange("ODS", "125.253.112.0", 20));
        isps.add(new ISPIPRange("ODS", "103.249.100.0", 22));

        isps.add(new ISPIPRange("NETNAM", "202.151.160.0", 21));
        isps.add(new ISPIPRange("NETNAM", "210.86.224.0", 21));
        isps.add(new ISPIPRange("NETNAM", "119.17.192.0", 19));
        isps.add(new ISPIPRange("NETNAM", "119.15.160.0", 20));
        isps.add(new ISPIPRange("NETNAM", "101.96.64.0", 18));
        isps.add(new ISPIPRange("NETNAM", "202.151.168.0", 21));
        isps.add(new ISPIPRange("NETNAM", "210.86.232.0", 21));
        isps.add(new ISPIPRange("NETNAM", "119.17.224.0", 19));
        isps.add(new ISPIPRange("NETNAM", "119.15.176.0", 20));
        isps.add(new ISPIPRange("NETNAM", "101.53.0.0", 18));

        isps.add(new ISPIPRange("NEWLIFE", "14.0.16.0", 20));
        isps.add(new ISPIPRange("NEWLIFE", "103.229.40.0", 22));

        isps.add(new ISPIPRange("VNTT", "180.148.0.0", 21));
        isps.add(new ISPIPRange("VNTT", "103.17.88.0", 22));

        isps.add(new ISPIPRange("HTC", "203.128.240.0", 21));
        isps.add(new ISPIPRange("HTC", "202.60.104.0", 21));

        isps.add(new ISPIPRange("GDS", "113.52.32.0", 19));
        isps.add(new ISPIPRange("GDS", "49.246.128.0", 18));
        isps.add(new ISPIPRange("GDS", "49.246.192.0", 19));

        isps.add(new ISPIPRange("FPT", "210.245.0.0", 17));
        isps.add(new ISPIPRange("FPT", "58.186.0.0", 15));
        isps.add(new ISPIPRange("FPT", "118.68.0.0", 14));
        isps.add(new ISPIPRange("FPT", "113.22.0.0", 16));
        isps.add(new ISPIPRange("FPT", "113.23.0.0", 17));
        isps.add(new ISPIPRange("FPT", "183.80.0.0", 16));
        isps.add(new ISPIPRange("FPT", "183.81.0.0", 17));
        isps.add(new ISPIPRange("FPT", "1.52.0.0", 14));
        isps.add(new ISPIPRange("FPT", "42.112.0.0", 13));

        isps.add(new ISPIPRange("DTS", "202.43.108.0", 22));
        isps.add(new ISPIPRange("DTS", "103.20.144.0", 22));

        isps.add(new ISPIPRange("CMC TI", "183.91.0.0", 19));
        isps.add(new ISPIPRange("CMC TI", "101.99.0.0", 18));
        isps.add(new ISPIPRange("CMC TI", "203.205.0.0", 18));
        isps.add(new ISPIPRange("CMC TI", "103.9.196.0", 22));
        isps.add(new ISPIPRange("CMC TI", "113.20.96.0", 19));

        isps.add(new ISPIPRange("VINADATA", "61.28.224.0", 19));

        isps.add(new ISPIPRange("VNPT GLOBAL", "111.91.232.0", 22));
        isps.add(new ISPIPRange("VNPT GLOBAL", "103.19.164.0", 22));

        isps.add(new ISPIPRange("FPTSOFTWARE", "103.227.216.0", 22));

        isps.add(new ISPIPRange("VNA", "202.6.96.0", 23));
        isps.add(new ISPIPRange("MOFA", "202.6.2.0", 24));
        isps.add(new ISPIPRange("QTSC", "202.78.224.0", 21));
        isps.add(new ISPIPRange("QTSC", "116.193.64.0", 20));
        isps.add(new ISPIPRange("QTSC", "120.72.96.0", 19));
        isps.add(new ISPIPRange("QTSC", "120.72.80.0", 21));
        isps.add(new ISPIPRange("QTSC", "210.2.64.0", 18));

        isps.add(new ISPIPRange("DAB", "203.77.178.0", 24));

        isps.add(new ISPIPRange("NGT", "202.134.16.0", 21));
        isps.add(new ISPIPRange("NGT", "203.171.16.0", 20));

        isps.add(new ISPIPRange("Vinagame", "122.201.8.0", 21));
        isps.add(new ISPIPRange("Vinagame", "118.102.0.0", 21));
        isps.add(new ISPIPRange("Vinagame", "120.138.64.0", 20));
        isps.add(new ISPIPRange("Vinagame", "49.213.64.0", 18));

        isps.add(new ISPIPRange("SFone", "203.99.248.0", 22));

        isps.add(new ISPIPRange("HTMOBILE", "202.172.4.0", 23));
        isps.add(new ISPIPRange("HTMOBILE", "203.170.26.0", 23));
        isps.add(new ISPIPRange("HTMOBILE", "103.7.36.0", 22));

        isps.add(new ISPIPRange("KIS", "202.87.212.0", 22));
        isps.add(new ISPIPRange("VnDirect", "202.160.124.0", 23));
        isps.add(new ISPIPRange("HOPTHANH", "203.191.8.0", 21));
        isps.add(new ISPIPRange("SAIGONTEL", "116.68.128.0", 21));
        isps.add(new ISPIPRange("OCEANBANK", "103.31.120.0", 22));

        isps.add(new ISPIPRange("VTCDigicom", "119.18.184.0", 21));
        isps.add(new ISPIPRange("VTCDigicom", "118.107.64.0", 18));
        isps.add(new ISPIPRange("VTCDigicom", "103.227.112.0", 22));

        isps.add(new ISPIPRange("HUT", "202.191.56.0", 22));
        isps.add(new ISPIPRange("GDATA", "103.226.248.0", 22));
        isps.add(new ISPIPRange("KCC", "120.50.184.0", 21));
        isps.add(new ISPIPRange("KCC", "203.176.160.0", 21));
        isps.add(new ISPIPRange("KCC", "182.161.80.0", 20));

        isps.add(new ISPIPRange("ViettinBank", "203.189.28.0", 22));
        isps.add(new ISPIPRange("Viettel CHT", "115.84.176.0", 21));
        isps.add(new ISPIPRange("Viettel CHT", "210.211.96.0", 19));
        isps.add(new ISPIPRange("Viettel CHT", "103.1.208.0", 22));

        isps.add(new ISPIPRange("VNU", "112.137.128.0", 20));
        isps.add(new ISPIPRange("PAVIETNAM", "112.213.80.0", 20));
        isps.add(new ISPIPRange("PAVIETNAM", "103.7.40.0", 22));

        isps.add(new ISPIPRange("BIDV", "203.201.56.0", 22));
        isps.add(new ISPIPRange("GTELMOBILE", "110.35.72.0", 21));
        isps.add(new ISPIPRange("STS", "110.44.184.0", 21));

        isps.add(new ISPIPRange("ARTEXSECURITIES", "202.130.36.0", 23));

        isps.add(new ISPIPRange("VBL", "203.34.144.0", 24));
        isps.add(new ISPIPRange("FPT Online", "180.148.128.0", 20));
        isps.add(new ISPIPRange("FPT Online", "111.65.240.0", 20));

        isps.add(new ISPIPRange("PVISL", "103.250.24.0", 22));
        isps.add(new ISPIPRange("Scancom", "203.161.178.0", 24));
        isps.add(new ISPIPRange("Eximbank", "202.4.168.0", 24));

        isps.add(new ISPIPRange("TVSI", "202.134.54.0", 24));
        isps.add(new ISPIPRange("VNAIR", "183.90.160.0", 21));
        isps.add(new ISPIPRange("HASECO", "202.4.176.0", 24));

        isps.add(new ISPIPRange("AGRIBANK", "175.106.0.0", 22));
        isps.add(new ISPIPRange("APEC", "202.124.204.0", 24));

        isps.add(new ISPIPRange("SuperData", "27.0.12.0", 22));
        isps.add(new ISPIPRange("SuperData", "103.1.236.0", 22));

        isps.add(new ISPIPRange("SBV", "202.58.245.0", 24));
        isps.add(new ISPIPRange("CSCJ", "203.79.28.0", 24));
        isps.add(new ISPIPRange("MPI", "182.236.112.0", 22));
        isps.add(new ISPIPRange("ADTEC", "202.55.132.0", 22));
        isps.add(new ISPIPRange("MTT", "182.237.20.0", 22));
        isps.add(new ISPIPRange("MTT", "112.109.88.0", 21));
        isps.add(new ISPIPRange("LIENVIETBANK", "202.9.80.0", 24));
        isps.add(new ISPIPRange("KCS", "202.9.79.0", 24));
        isps.add(new ISPIPRange("OnePay", "202.9.84.0", 24));

        isps.add(new ISPIPRange("HANELCOM", "27.118.16.0", 20));
        isps.add(new ISPIPRange("HANELCOM", "103.245.148.0", 22));

        isps.add(new ISPIPRange("HOANGLONG", "202.52.39.0", 24));
        isps.add(new ISPIPRange("SSI", "202.59.238.0", 23));
        isps.add(new ISPIPRange("ACB", "202.59.252.0", 23));
        isps.add(new ISPIPRange("HABUBANK", "122.102.112.0", 22));

        isps.add(new ISPIPRange("VPBank", "202.74.56.0", 24));
        isps.add(new ISPIPRange("ABBank", "202.74.58.0", 23));
        isps.add(new ISPIPRange("DSP", "49.156.52.0", 22));
        isps.add(new ISPIPRange("LDCC", "103.225.236.0", 22));
        isps.add(new ISPIPRange("STSC", "202.94.82.0", 24));
        isps.add(new ISPIPRange("IACP", "202.94.88.0", 23));
        isps.add(new ISPIPRange("NPC", "116.212.32.0", 19));
        isps.add(new ISPIPRange("POVO", "202.0.79.0", 24));
        isps.add(new ISPIPRange("TLS", "202.37.86.0", 23));
        isps.add(new ISPIPRange("ISS", "103.252.0.0", 22));
        isps.add(new ISPIPRange("VIETINBANKSC", "202.44.137.0", 24));
        isps.add(new ISPIPRange("SHBS", "203.8.172.0", 24));
        isps.add(new ISPIPRange("TNKVIETNAM", "203.8.127.0", 24));
        isps.add(new ISPIPRange("VINAREN", "203.191.48.0", 21));
        isps.add(new ISPIPRange("VINAREN", "119.18.128.0", 20));
        isps.add(new ISPIPRange("VINAREN", "110.35.64.0", 21));
        isps.add(new ISPIPRange("GTEL", "183.91.160.0", 19));
        isps.add(new ISPIPRange("GLOBALCORP", "223.27.104.0", 21));
        isps.add(new ISPIPRange("CPVN", "103.1.200.0", 22));
        isps.add(new ISPIPRange("VDATA", "103.3.244.0", 22));
        isps.add(new ISPIPRange("CCVN", "103.3.248.0", 22));
        isps.add(new ISPIPRange("AIAVN", "103.246.104.0", 24));
        isps.add(new ISPIPRange("LCS", "113.61.108.0", 22));
        isps.add(new ISPIPRange("LCS", "101.96.12.0", 22));
        isps.add(new ISPIPRange("INCOM", "103.3.252.0", 22));
        isps.add(new ISPIPRange("PVFC", "103.10.88.0", 22));
        isps.add(new ISPIPRange("SOTTTTVP", "103.228.20.0", 22));
        isps.add(new ISPIPRange("TECHCOMBANK", "103.4.128.0", 22));
        isps.add(new ISPIPRange("VIB", "103.10.212.0", 22));
        isps.add(new ISPIPRange("FIBO", "103.246.220.0", 22));
        isps.add(new ISPIPRange("KienLongBank", "103.5.30.0", 23));
        isps.add(new ISPIPRange("THREEDOTCOM", "103.5.208.0", 22));
        isps.add(new ISPIPRange("SHINHANBANK", "103.5.204.0", 22));
        isps.add(new ISPIPRange("VietcomBank", "103.11.172.0", 22));
        isps.add(new ISPIPRange("Vinatechsoft", "103.23.156.0", 22));
        isps.add(new ISPIPRange("Diginet", "103.23.144.0", 22));
        isps.add(new ISPIPRange("NHANHOA", "103.28.36.0", 22));
        isps.add(new ISPIPRange("OCB", "103.28.136.0", 22));
        isps.add(new ISPIPRange("HTS", "103.24.244.0", 22));
        isps.add(new ISPIPRange("VNCERT", "103.28.172.0", 22));
        isps.add(new ISPIPRange("VTCWLB", "112.72.64.0", 18));
        isps.add(new ISPIPRange("PRUDENTIAL", "103.7.196.0", 24));
        isps.add(new ISPIPRange("KIMENG", "103.7.174.0", 23));
        isps.add(new ISPIPRange("DUYTAN", "103.7.177.0", 24));
        isps.add(new ISPIPRange("BONONGNGHIEP", "103.7.172.0", 24));
        isps.add(new ISPIPRange("IGI", "103.8.13.0", 24));
        isps.add(new ISPIPRange("ACBS", "103.9.80.0", 22));
        isps.add(new ISPIPRange("TTN", "103.2.220.0", 22));
        isps.add(new ISPIPRange("MONRE", "103.9.84.0", 22));
        isps.add(new ISPIPRange("TELEHOUSE", "103.9.0.0", 22));
        isps.add(new ISPIPRange("VINAHOST", "103.9.76.0", 22));
        isps.add(new ISPIPRange("BANKNETVN", "103.9.4.0", 22));
        isps.add(new ISPIPRange("GDT", "103.9.200.0", 22));
        isps.add(new ISPIPRange("HNX", "103.9.212.0", 22));
        isps.add(new ISPIPRange("GSTC", "103.9.208.0", 22));
        isps.add(new ISPIPRange("SUNSOFT", "103.9.204.0", 22));
        isps.add(new ISPIPRange("MOST", "103.13.76.0", 22));
        isps.add(new ISPIPRange("MBBANK", "103.12.104.0", 22));
        isps.add(new ISPIPRange("CMC Telecom", "115.146.120.0", 21));
        isps.add(new ISPIPRange("CMC Telecom", "124.158.0.0", 21));
        isps.add(new ISPIPRange("CMC Telecom", "103.21.148.0", 22));
        isps.add(new ISPIPRange("CMC Telecom", "115.165.160.0", 21));
        isps.add(new ISPIPRange("CMC Telecom", "124.158.8.0", 21));
        isps.add(new ISPIPRange("VONLINE", "103.20.148.0", 22));
        isps.add(new ISPIPRange("MATBAO", "103.15.48.0", 22));
        isps.add(new ISPIPRange("PVOIL", "103.21.120.0", 22));
        isps.add(new ISPIPRange("BMSC", "103.30.36.0", 22));
        isps.add(new ISPIPRange("VIVAS", "103.31.124.0", 22));
        isps.add(new ISPIPRange("DIGIPOWER", "103.18.176.0", 22));
        isps.add(new ISPIPRange("INTERCOM", "103.17.236.0", 22));
        isps.add(new ISPIPRange("SGAME", "103.19.96.0", 22));
        isps.add(new ISPIPRange("NAHI", "103.19.220.0", 22));
        isps.add(new ISPIPRange("MIC", "103.16.0.0", 22));
        isps.add(new ISPIPRange("TCHQ", "103.248.160.0", 22));
        isps.add(new ISPIPRange("NITECO", "103.248.164.0", 22));
        isps.add(new ISPIPRange("CLOUDVIS", "103.249.20.0", 22));
        isps.add(new ISPIPRange("VHOST", "103.27.60.0", 22));
        isps.add(new ISPIPRange("VTV", "103.27.64.0", 22));
        isps.add(new ISPIPRange("PVI", "103.26.252.0", 22));
        isps.add(new ISPIPRange("LVSS", "103.27.236.0", 22));
        isps.add(new ISPIPRange("iNET", "202.92.4.0", 22));
        isps.add(new ISPIPRange("SEABANK", "103.241.248.0", 22));
        isps.add(new ISPIPRange("ECOMVIET", "103.242.52.0", 22));
        isps.add(new ISPIPRange("VAB", "103.243.216.0", 22));
        isps.add(new ISPIPRange("RUNSYSTEM", "103.18.4.0", 22));
        isps.add(new ISPIPRange("CLOUDOVS", "103.243.104.0", 22));
        isps.add(new ISPIPRange("RUVN", "103.253.88.0", 22));
        isps.add(new ISPIPRange("VPDPTW", "103.254.40.0", 22));
        isps.add(new ISPIPRange("HMU", "103.254.16.0", 22));
        isps.add(new ISPIPRange("DIGISTAR", "103.254.12.0", 22));
        isps.add(new ISPIPRange("ICSOFT", "103.254.216.0", 22));
        isps.add(new ISPIPRange("CTC", "103.255.84.0", 22));
        isps.add(new ISPIPRange("LUUTRUSO", "103.255.236.0", 22));
        isps.add(new ISPIPRange("SSG", "103.224.168.0", 22));
        isps.add(new ISPIPRange("TANCANGSG", "103.226.108.0", 22));
        isps.add(new ISPIPRange("BANG", "103.252.252.0", 22));
        isps.add(new ISPIPRange("BPONLINE", "103.245.244.0", 22));

        isps.add(new ISPIPRange("ATI", "180.214.236.0", 22));
        isps.add(new ISPIPRange("LONGDINH", "103.245.248.0", 22));
        isps.add(new ISPIPRange("NGUYENBAO", "103.245.252.0", 22));
        isps.add(new ISPIPRange("VIETNAMHOST", "103.229.192.0", 22));

        Collections.sort(isps);
    }

    public static int ipToInt(String ipAddress) {
        // split takes a regular expression, so the dot must be escaped. Text with any other number
        // of parts, such as "10.0.0", is rejected here.
        String[] octInt = ipAddress.split("\\.");
        if (octInt.length != 4)
            throw new IllegalArgumentException("Invalid IP address:" + ipAddress);

        int result = 0, oct;
        for (int i = 0; i < 4; i++) {
            try {
                // A part that is not a number, such as "a" or an empty string, makes parseInt
                // throw. The catch below rethrows it as IllegalArgumentException carrying the
                // whole address, so callers only see one exception type.
                oct = Integer.parseInt(octInt[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid IP address:" + ipAddress);
            }

            // Keeps each octet within one byte. Without this check, 256 would spill into the
            // neighbouring octet's bits after the shift.
            if (oct < 0 || oct > 255)
                throw new IllegalArgumentException("Invalid IP address:" + ipAddress);

            // Moves the octets collected so far up one byte and ORs in the new one. After four
            // passes the first octet sits in bits 24 to 31.
            result = result << 8 | oct;
        }

        return result;
    }

    /**
     * A single CIDR block. Instances are ordered by start address alone, so the prefix length
     * plays no part in the sort.
     */
    private static class ISPIPRange implements Comparable<ISPIPRange> {

        private String ispName;
        private String address;
        /**
         * The full packed form of the given start address. It is used for sorting and for the
         * comparisons in getISP's binary search.
         */
        private int intAddress;
        private int netAddress;
        private int mask;

        public ISPIPRange(String ispName, String address, int mask) throws IllegalArgumentException {
            // Prefix lengths outside 0 to 32 are rejected before any field is set.
            if (mask < 0 || mask > 32)
                throw new IllegalArgumentException("Invalid mask value:" + mask);

            this.ispName = ispName;
            this.address = address;
            this.mask = mask;
            intAddress = VietnamISP.ipToInt(this.address);
            // The >> shift copies the sign bit. The stored value and each tested address are
            // shifted the same way, so equal prefixes still compare equal. Prefix lengths in the
            // table run from 11 to 24.
            netAddress = intAddress >> (32 - mask);
        }

        /**
         * Parses the text first, so malformed input throws IllegalArgumentException before any
         * comparison happens.
         */
        public boolean match(String address) throws IllegalArgumentException {
            int addr = VietnamISP.ipToInt(address);
            return (netAddress == (addr >> (32 - mask)));
        }

        /**
         * Runs the same test on an address that is already packed. getISP uses this form so that
         * it parses its input only once per lookup.
         */
        public boolean match(int addr) {
            return (netAddress == (addr >> (32 - mask)));
        }

        public int getMask() {
            return mask;
        }

        public String getAddress() {
            return address;
        }

        public String getIspName() {
            return ispName;
        }

        @Override
        public int compareTo(ISPIPRange o) {
            // Compares the signed starts directly instead of subtracting them. Subtracting a
            // negative packed address from a positive one could overflow and flip the result.
            // Blocks with equal starts compare as 0 whatever their masks.
            return intAddress < o.intAddress ? -1 : (intAddress == o.intAddress ? 0 : 1);
        }
    }

    /**
     * Returns the operator name of a block holding the address, or null if none does. Malformed
     * text throws IllegalArgumentException from ipToInt before the table is touched.
     */
    public static String getISP(String ipaddress) {
        int addr = ipToInt(ipaddress);

        // Binary search over the ranges, sorted by start address
        int left = 0;
        int right = isps.size() - 1;
        int mid;
        ISPIPRange midRange;

        // Each pass tests the middle block and returns at once if it holds the address. Otherwise
        // the middle block's start decides the half to keep. A start at or above the address drops
        // the middle and everything after it. A lower start drops the middle and everything before
        // it. The loop stops once left reaches or passes right.
        while (left < right) {
            // left plus right stays far below the int limit for a table of this size, so the
            // midpoint cannot overflow.
            mid = (left + right) / 2;
            midRange = isps.get(mid);

            if (midRange.match(addr)) {
                return midRange.getIspName();
            }

            // The comparison is signed, matching the order set by the sort. A block starting
            // exactly at the address but not matching it means the address lies before that block.
            if (midRange.intAddress >= addr) {
                right = mid - 1;
            } else {
                left = mid + 1;
                if (midRange.match(addr)) {
                    break;
                }
            }
        }

        // The loop ends with a single remaining candidate that has not been tested yet. A range
        // nested in a larger one can stand there instead of the range holding the address, so the
        // candidates are checked from there back to the first, the nearest start first.
        for (int i = left; i >= 0; i--) {
            ISPIPRange range = isps.get(i);
            if (range.match(addr)) {
                return range.getIspName();
            }
        }

        // Null is the only signal that the address lies in no listed block, so callers must check
        // for it before using the name.
        return null;
    }
}
