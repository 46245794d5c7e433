/*
 * Holds a reply made of a status string and a list of message records, each record a flat set of
 * 43 String fields with one getter and one setter apiece. Nothing is validated or converted: every
 * value stays the exact text it was set to, and any field never set reads as null. The outer list
 * is kept by reference, so changes made to it after setMsg show through getMsg.
 */
package tool;

import java.util.List;

public class mail_receive {

    /**
     * Left as free text; any check against an expected value must use string equality.
     */
    private String status;
    private List<MsgBean> msg;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<MsgBean> getMsg() {
        return msg;
    }

    /**
     * Stores the caller's list itself, not a copy, and accepts null.
     */
    public void setMsg(List<MsgBean> msg) {
        this.msg = msg;
    }

    /**
     * Static nested class, so records can be created without an enclosing mail_receive instance.
     */
    public static class MsgBean {

        private String lot;
        private String remark;
        private String card_id;
        private String item_img;
        private String item_name;
        private String to_read;
        private String ident_qr;
        private String item_state;
        private String hid;
        /**
         * Date and time fields such as rec_datetime, release_datetime, item_entrusted_date and
         * update_at are plain strings with no format check, so any parsing or comparison is left
         * to the code that reads them.
         */
        private String rec_datetime;
        private String receiver_phone;
        private String remark3;
        private String item_storage_type;
        private String extcode_tmp;
        private String remark2;
        private String box_no;
        private String sender_phone;
        private String remark4;
        private String sender_addr;
        private String extcode;
        private String receiver;
        private String img_receiver;
        private String source;
        private String ptype;
        private String intcode;
        private String operator_in;
        private String comid;
        private String state_tolong;
        private String release_datetime;
        private String notified;
        private String operator_out;
        private String token;
        private String sign;
        private String item_entrusted_date;
        private String pstate;
        private String iintid;
        private String iintid2;
        private String cby;
        /**
         * Flag-like fields such as is_del, notified, to_read and pstate are also strings, not
         * booleans, so "0", "", and null are three distinct values here.
         */
        private String is_del;
        private String del_remark;
        private String update_at;
        private String currency;
        private String uby;

        /**
         * Accessor pairs do not follow the field declaration order; each getter returns the field
         * as stored and each setter overwrites it without any check, accepting empty strings and
         * null alike.
         */
        public String getRec_datetime() {
            return rec_datetime;
        }

        public void setRec_datetime(String rec_datetime) {
            this.rec_datetime = rec_datetime;
        }

        public String getExtcode() {
            return extcode;
        }

        public void setExtcode(String extcode) {
            this.extcode = extcode;
        }

        public String getIntcode() {
            return intcode;
        }

        public void setIntcode(String intcode) {
            this.intcode = intcode;
        }

        public String getHid() {
            return hid;
        }

        public void setHid(String hid) {
            this.hid = hid;
        }

        public String getReceiver() {
            return receiver;
        }

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }

        public String getSender_addr() {
            return sender_addr;
        }

        public void setSender_addr(String sender_addr) {
            this.sender_addr = sender_addr;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getPtype() {
            return ptype;
        }

        public void setPtype(String ptype) {
            this.ptype = ptype;
        }

        public String getOperator_in() {
            return operator_in;
        }

        public void setOperator_in(String operator_in) {
            this.operator_in = operator_in;
        }

        public String getComid() {
            return comid;
        }

        public void setComid(String comid) {
            this.comid = comid;
        }

        public String getPstate() {
            return pstate;
        }

        public void setPstate(String pstate) {
            this.pstate = pstate;
        }

        public String getRelease_datetime() {
            return release_datetime;
        }

        public void setRelease_datetime(String release_datetime) {
            this.release_datetime = release_datetime;
        }

        public String getOperator_out() {
            return operator_out;
        }

        public void setOperator_out(String operator_out) {
            this.operator_out = operator_out;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getLot() {
            return lot;
        }

        public void setLot(String lot) {
            this.lot = lot;
        }

        public String getNotified() {
            return notified;
        }

        public void setNotified(String notified) {
            this.notified = notified;
        }

        public String getBox_no() {
            return box_no;
        }

        public void setBox_no(String box_no) {
            this.box_no = box_no;
        }

        public String getRemark2() {
            return remark2;
        }

        public void setRemark2(String remark2) {
            this.remark2 = remark2;
        }

        public String getIdent_qr() {
            return ident_qr;
        }

        public void setIdent_qr(String ident_qr) {
            this.ident_qr = ident_qr;
        }

        public String getTo_read() {
            return to_read;
        }

        public void setTo_read(String to_read) {
            this.to_read = to_read;
        }

        public String getCard_id() {
            return card_id;
        }

        public void setCard_id(String card_id) {
            this.card_id = card_id;
        }

        public String getItem_img() {
            return item_img;
        }

        public void setItem_img(String item_img) {
            this.item_img = item_img;
        }

        public String getItem_name() {
            return item_name;
        }

        public void setItem_name(String item_name) {
            this.item_name = item_name;
        }

        public String getItem_state() {
            return item_state;
        }

        public void setItem_state(String item_state) {
            this.item_state = item_state;
        }

        public String getReceiver_phone() {
            return receiver_phone;
        }

        public void setReceiver_phone(String receiver_phone) {
            this.receiver_phone = receiver_phone;
        }

        public String getItem_storage_type() {
            return item_storage_type;
        }

        public void setItem_storage_type(String item_storage_type) {
            this.item_storage_type = item_storage_type;
        }

        public String getItem_entrusted_date() {
            return item_entrusted_date;
        }

        public void setItem_entrusted_date(String item_entrusted_date) {
            this.item_entrusted_date = item_entrusted_date;
        }

        public String getExtcode_tmp() {
            return extcode_tmp;
        }

        public void setExtcode_tmp(String extcode_tmp) {
            this.extcode_tmp = extcode_tmp;
        }

        public String getSender_phone() {
            return sender_phone;
        }

        public void setSender_phone(String sender_phone) {
            this.sender_phone = sender_phone;
        }

        public String getRemark3() {
            return remark3;
        }

        public void setRemark3(String remark3) {
            this.remark3 = remark3;
        }

        public String getRemark4() {
            return remark4;
        }

        public void setRemark4(String remark4) {
            this.remark4 = remark4;
        }

        public String getImg_receiver() {
            return img_receiver;
        }

        public void setImg_receiver(String img_receiver) {
            this.img_receiver = img_receiver;
        }

        public String getState_tolong() {
            return state_tolong;
        }

        public void setState_tolong(String state_tolong) {
            this.state_tolong = state_tolong;
        }

        public String getUby() {
            return uby;
        }

        public void setUby(String uby) {
            this.uby = uby;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        /**
         * update_at pairs with cby and uby further down, but each of these is an independent field
         * with no link enforced between them.
         */
        public String getUpdate_at() {
            return update_at;
        }

        public void setUpdate_at(String update_at) {
            this.update_at = update_at;
        }

        public String getIs_del() {
            return is_del;
        }

        public void setIs_del(String is_del) {
            this.is_del = is_del;
        }

        public String getDel_remark() {
            return del_remark;
        }

        public void setDel_remark(String del_remark) {
            this.del_remark = del_remark;
        }

        /**
         * iintid and iintid2 are separate fields; setting one never changes the other.
         */
        public String getIintid() {
            return iintid;
        }

        public void setIintid(String iintid) {
            this.iintid = iintid;
        }

        public String getIintid2() {
            return iintid2;
        }

        public void setIintid2(String iintid2) {
            this.iintid2 = iintid2;
        }

        public String getCby() {
            return cby;
        }

        public void setCby(String cby) {
            this.cby = cby;
        }
    }
}
