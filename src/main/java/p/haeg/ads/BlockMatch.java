/*
 * Holds the result of checking an ad's URL and domain against block rules, and derives an action
 * and a verified or blocked state from it. The version string drives both results. Its first
 * character selects reporting or blocking, and a run of digits and dots followed by '#' and a
 * number supplies the block reason code. The constructor sets the version, which parses the
 * reason, and then computes state through updateState, which uses the non-bid path of
 * resolveAction. equals and hashCode compare the same fields, which leave out needToSend and
 * state.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdStateResult;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlockMatch {
    /**
     * Boxed, so isMatch reads null as false, but the full constructor unboxes it and so needs it
     * non-null.
     */
    public final Boolean match;
    public String version; // first character decides the action:
                                // 0 -> report only (no blocking)
                                // 1 -> block
    public final String originalUrl;
    public final String domain;

    public String bcid;
    public Integer rdType;
    /**
     * Unboxed inside resolveAction once a match has a version starting with '0' or '1', so it must
     * be non-null in that case.
     */
    public final Boolean needToSend;

    public AdBlockReason blockReason;

    /**
     * Set once by the constructor; a later setVersion call does not recompute it unless
     * updateState is called again.
     */
    public AdStateResult state;

    /**
     * Every other field stays null, so even a true match resolves to VERIFIED here, because no
     * version is set.
     */
    public BlockMatch(Boolean match) {
        this(match, null, null, null, null, null, null);
    }

    public BlockMatch(Boolean match, String originalUrl, String domain, String version, boolean needToSend) {
        this(match, originalUrl, domain, version, null, null, needToSend);
    }

    public BlockMatch(Boolean match, String originalUrl, String domain, String version, String bcid, boolean needToSend) {
        this(match, originalUrl, domain, version, bcid, null, needToSend);
    }

    public BlockMatch(
        Boolean match,
        String originalUrl,
        String domain,
        String version,
        String bcid,
        Integer rdType,
        Boolean needToSend
    ) {
        this.match = match;
        this.originalUrl = originalUrl;
        this.domain = domain;
        // Going through setVersion parses any reason code into blockReason during construction.
        this.setVersion(version);
        this.bcid = bcid;
        this.rdType = rdType;
        this.needToSend = needToSend;
        // fails on a null match
        match.booleanValue();

        // Runs last so the state reflects the final match, version and needToSend values.
        updateState();
    }

    public final void setVersion(String version) {
        // Null or empty input keeps the previous version and blockReason, so this method cannot
        // clear them.
        if (TextUtils.isEmpty(version)) {
            return;
        }
        this.version = version;
        parseBlockReason();

    }

    public String getReversedDomain() {
        // Reverses character by character, e.g. "a.bc" becomes "cb.a"; domain must be non-null.
        return new StringBuilder(domain).reverse().toString();
    }

    public AdBlockReason getBlockReason() {
        return blockReason;
    }

    public boolean isMatch() {
        return (match != null) ? match : false;
    }

    public final void updateState() {
        if (!isMatch()) {
            state = AdStateResult.VERIFIED;
        } else {
            // Uses the non-bid path: a version starting with '1' yields BLOCKED, and one starting
            // with '0' yields VERIFIED.
            BlockAction action = resolveAction(false);
            switch (action) {
                case BLOCK_ONLY:
                case BLOCK_AND_SEND:
                    state = AdStateResult.BLOCKED;
                    break;
                case REPORT_ONLY:
                case REPORT_AND_SEND:
                default:
                    state = AdStateResult.VERIFIED;
            }
        }
    }

    public AdStateResult getState() {
        return state;
    }

    public BlockAction resolveAction(boolean isBid) {
        if (this.match == null || !this.match || version == null || version.isEmpty()) {
            return BlockAction.VERIFIED;
        }

        // Only the first character matters. For "1.2#7" with needToSend true the result is
        // BLOCK_AND_SEND, or REPORT_AND_SEND when isBid is true. Any other leading character falls
        // through to VERIFIED.
        char b = version.charAt(0); // Get the first digit of the version string
        switch (b) {
            case '0':
                return needToSend ? BlockAction.REPORT_AND_SEND : BlockAction.REPORT_ONLY;
            case '1':
                if (needToSend) {
                    return isBid ? BlockAction.REPORT_AND_SEND : BlockAction.BLOCK_AND_SEND;
                } else {
                    return isBid ? BlockAction.REPORT_ONLY : BlockAction.BLOCK_ONLY;
                }
        }

        return BlockAction.VERIFIED;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlockMatch blockMatch = (BlockMatch) o;
        // needToSend and state are not compared, so two matches differing only in those fields are
        // equal; hashCode uses the same field set.
        return Objects.equals(match, blockMatch.match) &&
            Objects.equals(domain, blockMatch.domain) &&
            Objects.equals(version, blockMatch.version) &&
            Objects.equals(bcid, blockMatch.bcid) &&
            Objects.equals(rdType, blockMatch.rdType) &&
            Objects.equals(originalUrl, blockMatch.originalUrl) &&
            blockReason == blockMatch.blockReason;
    }

    public final void parseBlockReason() {
        // the reason code follows a '#' after a run of digits and dots
        Pattern pattern = Pattern.compile("([0-9]|\\.)+#\\d+");
        Matcher matcher = pattern.matcher(version);

        // Only the first hit counts, and it may sit mid-string. For "1.2.3#5", group 0 is
        // "1.2.3#5", parts[1] is "5", and the reason becomes AdBlockReason.valueOf(5). A number
        // too large for an int makes parseInt throw. With no match, blockReason keeps its value.
        if (matcher.find()) {
            String reasonStr = matcher.group(0);
            if (reasonStr != null) {
                String[] parts = reasonStr.split("#");
                blockReason = AdBlockReason.valueOf(Integer.parseInt(parts[1]));
            }
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(match, domain, version, bcid, rdType, originalUrl, blockReason);
    }

    @Override
    public String toString() {
        return "BLMatch{" +
            "match=" + match +
            ", bdmn='" + domain + '\'' +
            ", ver='" + version + '\'' +
            ", bcid='" + bcid + '\'' +
            ", rdType=" + rdType +
            ", needToSend=" + needToSend +
            ", originalCheckedUrl='" + originalUrl + '\'' +
            ", reason=" + blockReason +
            '}';
    }
}
