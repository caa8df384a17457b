package p.haeg.ads;

/**
 * What a matched blocking rule asks for: block the ad or only report it, each with or without
 * sending the match to the server; VERIFIED when nothing matched.
 */
public enum BlockAction {
    VERIFIED,
    REPORT_ONLY,
    REPORT_AND_SEND,
    BLOCK_ONLY,
    BLOCK_AND_SEND
}
