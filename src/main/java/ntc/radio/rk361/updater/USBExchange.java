/*
 * Command codes carried in byte 2 of each Wake frame and echoed back in answers, plus two error
 * answer codes.
 */
package ntc.radio.rk361.updater;

public interface USBExchange {

    int USB_CMD_ECHO = 0x01;
    int USB_CMD_INFO = 0x02;
    int USB_CMD_WRITE_RESET = 0x03;
    int USB_CMD_WRITE_NEXT = 0x04;
    int USB_CMD_WRITE_DATE = 0x05;
    int USB_CMD_WRITE_END = 0x06;

    int USB_ANSW_CRC_ERR = 0xF0;
    int USB_ANSW_GEN_ERR = 0xF1;
}
