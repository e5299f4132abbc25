/*
 * Holds the text tokens exchanged with the device over serial. The controller looks for each
 * incoming token as a substring of the received chunk and writes the outgoing ones as plain bytes.
 */
package it.dorbenex.ermes_downloader;

public class CommProtocol {
    public static final String GENERAL_OK_ANSWER="OK";
    /**
     * Sent to each scanned port, followed by a space, REBOOT_PARAMETER and CRLF.
     */
    public static final String IDENTITY_QUESTION_TO_DEVICE ="model_id";
    public static final String REBOOT_PARAMETER="reboot";
    /**
     * Reply that marks a port as found; the connection then goes through the reopen handshake.
     */
    public static final String IDENTITY_ANSWER_FROM_DEVICE ="ERM_MAIN";
    /**
     * Reply that completes the connection at once.
     */
    public static final String IDENTITY_ANSWER_FROM_BOOTLOADER ="ERM_BTL";
    /**
     * Request from the device; it is answered with IDENTITY_ANSWER_TO_DEVICE.
     */
    public static final String IDENTITY_QUESTION_FROM_DEVICE ="ERM_IDENTIFY";
    public static final String IDENTITY_ANSWER_TO_DEVICE ="ERM_DOWNLOADER";
    /**
     * Announces a coming disconnect, after which the port is reopened.
     */
    public static final String REOPEN_COMMAND_FROM_DEVICE= "ERM_REOPEN";

    /**
     * The matching closing tags are made by inserting "/" after "<".
     */
    public static final String DEVICE_DESCRIPTION_TAG ="<desc>";
    public static final String DEVICE_SERIALNUMBER_TAG ="<sn>";

    public static final String READ_PART_COMMAND="Read part";
    public static final String READ_MORE_COMMAND="Read more";
    public static final String WRITE_PART_COMMAND="Write part";
    public static final String DATA_CKS_ERR ="CKE";
    public static final String VERIFICATION_CHK ="Start chk ver";
    public static final String VERIFICATION_HEAD_TAIL ="Start head tail";
    public static final String VERIFICATION_UPD_BCA ="BCA update";
    public static final String VERIFICATION_OK ="Verify ok";
    public static final String VERIFICATION_WRONG ="Verify wrong";
    public static final String PROCEDURE_END ="Proc end";
}
