/*
 * Builds the SCAIP message response string, an <mrs> element that wraps child tags, by plain
 * string concatenation. createResponse builds the normal reply from the caller's status, media,
 * call-handling and transfer values. Each createResponseTestmodeN method returns a fixed variant
 * instead. These variants leave out tags, leave them empty, use non-numeric values or add extra
 * tags. No state is shared; every method is static and depends only on its arguments.
 */
package se.dravavia.dm80.callmanager.scaip;

import se.dravavia.dm80.common.decoders.scaip.ScaipMessage;
import se.dravavia.dm80.common.logger.SttLogger;

public class MessageResponse {


    /*
     * Builds the SCAIP message response (<mrs>)
     */
    public static String createResponse(SttLogger logger, ScaipMessage msg, int statusNumber, boolean sendMediaReply, int mediaReply, String callhandlingReply, String transferedNumber,boolean shouldUseSipOverGsm) {

        // Tags appear in a fixed order: ref, snu, optional mre, optional cre, optional tnu,
        // optional SIP tnu. Example: reference 12, status 0, sendMediaReply true with mediaReply
        // 1, empty cre, null tnu and shouldUseSipOverGsm false give
        // "<mrs><ref>12</ref><snu>0</snu><mre>1</mre></mrs>".
        String response="";
        logger.debug("createResponse");

        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>"+statusNumber+"</snu>";
        if (sendMediaReply) {
            response += "<mre>"+mediaReply+"</mre>" ;
        }
        logger.debug("cre = "+callhandlingReply);
        logger.debug("tnu = "+transferedNumber);
        // cre is written only when the value is neither null nor empty. The tnu block below
        // applies the same rule.
        if (callhandlingReply!=null)
        {
            logger.debug("cre 1");
            if (!callhandlingReply.equals("")) {
                logger.debug("cre 2");
                response += "<cre>"+callhandlingReply+"</cre>";
            }
        }

        if (transferedNumber!=null)
        {
            logger.debug("tnu 1");
            if (!transferedNumber.equals("")) {
                logger.debug("tnu 2");
                response += "<tnu>"+transferedNumber+"</tnu>";
            }
        }

        // The SIP tag is added only when the caller asks for it and the message reports support.
        // If transferedNumber is also non-empty, the response then carries two tnu elements.
        if (shouldUseSipOverGsm)
        {
            if (msg.canSupportSipOverGsm())
            {
                response += "<tnu>"+"sip:"+"</tnu>";
            }


        }

        response+="</mrs>";
        return response;
    }


    /**
     * Ignores the message and always uses reference 9999, with status 0 and media reply 1.
     */
    public static String createResponseTestmode5(ScaipMessage msg) {

        String response="";

        response = "<mrs>";
        response += "<ref>9999</ref>";
        response += "<snu>0</snu>";
        response += "<mre>1</mre>" ;
        response+="</mrs>";

        return response;
    }

    /**
     * Adds the tags ste, ppp, grg and ala around the normal ref, snu and optional mre fields. This
     * places unexpected tags before and after the standard ones.
     */
    public static String createResponseTestmode6(ScaipMessage msg, int statusNumber, boolean sendMediaReply, int mediaReply) {

        String response="";

        response = "<mrs>";
        response += "<ste>Statustext som following med</ste>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<ppp>1001</ppp>";
        response += "<snu>"+statusNumber+"</snu>";
        response += "<grg>unknown tagdata</grg>";
        if (sendMediaReply) {
            response += "<mre>"+mediaReply+"</mre>" ;
        }
        response += "<ala>123</ala>";
        response+="</mrs>";
        return response;
    }

    /**
     * Returns only the reference and status number 4, with no media reply.
     */
    public static String createResponseTestmode7(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>4</snu>";
        response+="</mrs>";
        return response;
    }

    /**
     * Contains the reference alone, with no status number.
     */
    public static String createResponseTestmode9(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response+="</mrs>";
        return response;
    }

    /**
     * Same shape as mode 7, but with status number 5.
     */
    public static String createResponseTestmode10(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>5</snu>";
        response+="</mrs>";
        return response;
    }

    /**
     * Status number 4 with no reference tag at all.
     */
    public static String createResponseTestmode11(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<snu>4</snu>";
        response+="</mrs>";
        return response;
    }

    /**
     * Produces exactly the same string as createResponseTestmode7.
     */
    public static String createResponseTestmode13(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>4</snu>";
        response+="</mrs>";
        return response;
    }

    /**
     * Leaves out the reference, giving only status 0 and media reply 1.
     */
    public static String createResponseTestmode14(ScaipMessage msg) {

        String response="";
        response = "<mrs>";
        response += "<snu>0</snu>";
        response += "<mre>1</mre>" ;
        response+="</mrs>";
        return response;
    }

    /**
     * Includes an empty ref element instead of the message reference.
     */
    public static String createResponseTestmode15(ScaipMessage msg) {

        String response="";
        response = "<mrs>";
        response += "<ref></ref>";
        response += "<snu>0</snu>";
        response += "<mre>1</mre>" ;
        response+="</mrs>";
        return response;
    }

    /**
     * Appends the characters "!#!" to the real reference, so the echoed reference no longer
     * matches the request.
     */
    public static String createResponseTestmode16(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"!#!</ref>";
        response += "<snu>0</snu>";
        response += "<mre>1</mre>" ;
        response+="</mrs>";
        return response;
    }

    /**
     * Has a reference and media reply but no status number.
     */
    public static String createResponseTestmode17(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<mre>1</mre>" ;
        response+="</mrs>";
        return response;
    }

    /**
     * Sends an empty snu element.
     */
    public static String createResponseTestmode18(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu></snu>";
        response += "<mre>1</mre>" ;
        response+="</mrs>";
        return response;
    }

    /**
     * Puts the non-numeric text "0abc" in the status number.
     */
    public static String createResponseTestmode19(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>0abc</snu>";
        response += "<mre>1</mre>" ;
        response+="</mrs>";
        return response;
    }

    /**
     * Adds a transfer number made only of the "gsm:" prefix.
     */
    public static String createResponseTestmode20(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>0</snu>";
        response += "<mre>1</mre>" ;
        response += "<tnu>gsm:</tnu>";

        response+="</mrs>";
        return response;
    }


    /**
     * Call-handling reply 62 with the supplied number after the "gsm:" prefix. An empty gsmNumber
     * gives the same tnu as mode 20.
     */
    public static String createResponseTestmode21(ScaipMessage msg, String gsmNumber) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>0</snu>";
        response += "<mre>1</mre>" ;
        response += "<cre>62</cre>";
        response += "<tnu>gsm:"+gsmNumber+"</tnu>";

        response+="</mrs>";
        return response;
    }



    /**
     * Call-handling reply 04 paired with an empty "gsm:" transfer number.
     */
    public static String createResponseTestmode22(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>0</snu>";
        response += "<mre>1</mre>" ;
        response += "<cre>04</cre>";
        response += "<tnu>gsm:</tnu>";

        response+="</mrs>";
        return response;
    }

    /**
     * Combines cre 62, a fixed long gsm number and a long ste status text in one response.
     */
    public static String createResponseTestmode23(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>0</snu>";
        response += "<mre>1</mre>" ;
        response += "<cre>62</cre>";
        response += "<tnu>gsm:+467000000003456789012345</tnu>";
        response += "<ste>hej jag heter kalle och jag vill ber\ufffdtta en saga f\ufffdr dig! H\ufffdR DU DIN D\ufffdVING?</ste>";
        response+="</mrs>";
        return response;
    }




    /**
     * Reference, status 0 and a short ste text, with no media reply.
     */
    public static String createResponseTestmode24(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>0</snu>";

        response += "<ste>Larmet har</ste>";
        response+="</mrs>";
        return response;
    }


    /**
     * Sends media reply 0 instead of the 1 used in the other modes.
     */
    public static String createResponseTestmode25(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>0</snu>";


        response += "<mre>0</mre>";
        response+="</mrs>";
        return response;
    }

    /**
     * Contains only the reference and status 0, with no optional tags.
     */
    public static String createResponseTestmode26(ScaipMessage msg) {
        String response="";
        response = "<mrs>";
        response += "<ref>"+msg.reference+"</ref>";
        response += "<snu>0</snu>";

        response+="</mrs>";
        return response;
    }





}
