/*
 * Rebuilds complete video frames for one channel number from the blocks that
 * BatteryCam.combineData passes in one at a time. Each call reads the subframe header, checks that
 * the subframe index follows the last one and that the frame index matches the frame in progress
 * and follows the last finished frame, then appends the payload to a fixed buffer. Any break drops
 * the partial frame and sets a flag, so P-frames are discarded until an I-frame completes. A
 * finished frame is returned as a fresh copy and every other call returns null, so one instance
 * must see its channel's blocks in arrival order.
 */
package com.quatetec.UVCCam;

public class Channel {
    public static final int VIDEO = 0;
    public static final int AUDIO = 1;
    static final int MAX_VGA_FRAME_SIZE = 0x80000;
    private static final int MAX_FHD_FRAME_SIZE = 0xC0000;
    private static final int MAX_AUDIO_FRAME_SIZE = 0x800;
    private String TAG = getClass().getSimpleName();
    private int mChannel;
    private int mprev_rev_subframe_index = -1;
    private int mcurr_frame_index = -1;
    private int mprev_frame_index = -1;
    private int mrev_subframe_count = -1;
    private int mcurr_length = 0;
    /**
     * Starts at 1, so frames are delivered only after the first complete I-frame; it is set back
     * to 1 on every error.
     */
    private int mforce_I_frame = 1;
    private byte[] mFrameDataFHD;

    /**
     * Channels 0-11 get a 0xC0000-byte buffer and 12-17 a 0x800-byte buffer; any other number gets
     * none.
     */
    public Channel(int channel) {
        this.mChannel = channel;
        int channelType = getChannelType();
        if (channelType == VIDEO) {
            mFrameDataFHD = new byte[MAX_FHD_FRAME_SIZE];
        } else if (channelType == AUDIO) {
            mFrameDataFHD = new byte[MAX_AUDIO_FRAME_SIZE];
        }
    }

    private int getChannelType() {
        if (mChannel >= 0 && mChannel <= 11) {
            return VIDEO;
        } else if (mChannel >= 12 && mChannel <= 17) {
            return AUDIO;
        } else {
            return -1;
        }
    }

    private boolean isRightData(int aux_info) {
        if (getChannelType() == VIDEO) {
            if (aux_info == BatteryCam.AUX_INFO.I_FRAME || aux_info == BatteryCam.AUX_INFO.P_FRAME) {
                return true;
            }
        } else if (getChannelType() == AUDIO) {
            if (aux_info == BatteryCam.AUX_INFO.AUDIO_FRAME) {
                return true;
            }
        }
        return false;
    }


    /**
     * Subframe header read here: byte 22 is the subframe count, 23 the subframe index, 24-25 the
     * little-endian payload length and 26 the frame index (0-255).
     */
    public byte[] combineFrame(byte[] buffer) {
        int channelID = buffer[12] & 0x000000FF;
        int aux_info = buffer[13] & 0x07;
        int subframe_count = buffer[22] & 0x000000FF;
        int subframe_index = buffer[23] & 0x000000FF;
        int data_len = (buffer[25] & 0x000000FF) << 8 | (buffer[24] & 0x000000FF);
        int frame_index = buffer[26] & 0x000000FF;

        if ((IS_CHANNEL_OK(channelID) == 1) && (isRightData(aux_info))) {
            if (getChannelType() == VIDEO) {

                // An I-frame starting at subframe 0 clears all state, including the last finished
                // frame index, which is how the stream recovers after an error.
                if ((subframe_index == 0) && (aux_info == BatteryCam.AUX_INFO.I_FRAME)) {
                    // first subframe
                    mprev_rev_subframe_index = -1;
                    mcurr_frame_index = -1;
                    mprev_frame_index = -1;
                    mrev_subframe_count = -1;
                    mcurr_length = 0;
                    mforce_I_frame = 1;
                }

                // Any of three checks drops the partial frame: the subframe index is not
                // previous+1 (or not 0 at the start), the frame index differs from the frame in
                // progress, or the frame index is not one past the last finished frame. The frame
                // indices are kept here, so after a jump in frame index only subframe 0 of an
                // I-frame restarts delivery.
                if ((CHECK_SUBFRAME_IS_ERROR(mprev_rev_subframe_index, subframe_index) == 1)
                        || (IS_MISS_SUBFRAME(mcurr_frame_index, frame_index) == 1)
                        || (IS_FRAME_INDEX_DISORDER(mprev_frame_index, frame_index) == 1)) {
                    mrev_subframe_count = -1;
                    mprev_rev_subframe_index = -1;
                    mcurr_length = 0;
                    mforce_I_frame = 1;
                    return null;
                }

                mrev_subframe_count++;
                mprev_rev_subframe_index = subframe_index;
                mcurr_frame_index = frame_index;

                // Rejects a length that reaches past the block's payload or past the space left in
                // mFrameDataFHD, so the copy below cannot overrun either array.
                if (data_len > buffer.length - 32 || data_len > mFrameDataFHD.length - mcurr_length) {
                    mrev_subframe_count = -1;
                    mprev_rev_subframe_index = -1;
                    mcurr_length = 0;
                    mforce_I_frame = 1;
                    return null;
                }

                System.arraycopy(buffer, 32, mFrameDataFHD, mcurr_length, data_len);
                mcurr_length = mcurr_length + data_len;

                // The frame is complete when the index reaches count-1: with count 3, subframes 0,
                // 1 and 2 arrive and the third completes it.
                if (IS_COMPLETE_RECEIVE(subframe_count, subframe_index)) {
                    printLog("BatteryCam, subframe complete receive ");
                    mprev_frame_index = mcurr_frame_index;
                    mcurr_frame_index = -1;
                    mrev_subframe_count = -1;
                    mprev_rev_subframe_index = -1;

                    // A P-frame that finishes while an I-frame is still awaited is thrown away,
                    // and its bytes are discarded by resetting the length.
                    if ((aux_info == BatteryCam.AUX_INFO.P_FRAME) && (mforce_I_frame == 1)) {
                        mcurr_length = 0;
                        printLog("(aux_info == 0x01) && (mforce_I_frame == 1)");
                    } else {
                        // Returns a copy of exactly the received length, so the shared buffer can
                        // be refilled by the next frame.
                        byte[] frameDataNoDrop = new byte[mcurr_length];
                        System.arraycopy(mFrameDataFHD, 0, frameDataNoDrop, 0, mcurr_length);
                        mcurr_length = 0;
                        printLog("BatteryCam, Frame OK ...");
                        mforce_I_frame = 0;
                        return frameDataNoDrop;
                    }

                }

            } else if (getChannelType() == AUDIO) {
                // audio channels are not handled
            }
        }
        return null;
    }

    /**
     * Returns 1 when the subframe sequence breaks: with no previous subframe only index 0 is
     * accepted, and otherwise the index must be previous+1, so 2 after 0 fails.
     */
    private int CHECK_SUBFRAME_IS_ERROR(int mprev_rev_subframe_index, int curr_index) {
        if (mprev_rev_subframe_index == -1) {
            if (curr_index != 0)
                return 1;
        } else {
            if ((curr_index - mprev_rev_subframe_index) != 1)
                return 1;
        }
        return 0;
    }

    /**
     * Accepts channel numbers 0-11 only, which leaves out the audio range.
     */
    private int IS_CHANNEL_OK(int channel_index) {
        int ret = 0;
        if (((channel_index >= 0) && (channel_index <= 11)))
            ret = 1;
        return ret;
    }

    private boolean IS_COMPLETE_RECEIVE(int subframe_count, int current_subframe_index) {
        return subframe_count == (current_subframe_index + 1);
    }

    /**
     * Accepts previous+1, the wrap from 255 to 0, and any index when no frame has finished yet; 5
     * followed by 7 returns 1.
     */
    private int IS_FRAME_INDEX_DISORDER(int prev_frame_index, int frame_index) {
        if (prev_frame_index != -1) {
            if ((frame_index - prev_frame_index) != 1) {
                if (!((prev_frame_index == 255) && (frame_index == 0))) {
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Within a frame, every subframe must carry the same frame index as the first one did.
     */
    private int IS_MISS_SUBFRAME(int curr_frame_index, int frame_index) {
        if (curr_frame_index != -1) {
            if (curr_frame_index != frame_index) {
                return 1;
            }
        }

        return 0;
    }

    private void printLog(String message) {
    }
}
