/*
 * Computes an 8-bit checksum, least significant bit first; each public call zeroes the running
 * value kept in a field and feeds the first len elements through the per-byte step.
 */
package ntc.radio.rk361.updater;

/**
 * Класс расчета 8-битной контрольной суммы
 */
public class CRCCalculator {
    private int CurrentCRC8 = 0x00;
    private static final char CRC8Polynom = 0x70;


    /**
     * Расчитать контрольную сумму
     * @param cmd Массив данных
     * @return Посчитанная контрольная сумма
     */
    public int CalcCRC8(final byte[] cmd, int len) {
        CurrentCRC8 = 0x00;
        for (int i = 0; i < len; i++) {
            calcCRC8(cmd[i]);
        }
        return CurrentCRC8 & 0xFF;
    }

    public int CalcCRC8(final Integer[] cmd, int len) {
        CurrentCRC8 = 0x00;
        for (int i = 0; i < len; i++) {
            calcCRC8(cmd[i]);
        }
        return CurrentCRC8 & 0xFF;
    }
    public int CalcCRC8(final Integer[] cmd) {
        return CalcCRC8(cmd, cmd.length);
    }

    /**
     * Consumes the low 8 bits of the value, lowest first: each data bit is XORed into the CRC low
     * bit; if that bit is then 1, the CRC is XORed with 0x70 and shifted right with bit 7 set,
     * otherwise it is just shifted right, so the single byte 0x01 gives 0x64.
     */
    private void calcCRC8(int CurrentByte) {
        for( int m = 0; m < 8; m++ )
        {
            if( ( CurrentByte & 0x01 ) == 0x01 )
            {
                CurrentCRC8 ^= 0x01;
            }
            else
                CurrentCRC8 ^= 0x00;

            CurrentByte =  (char)(CurrentByte >> 1);

            if( ( CurrentCRC8 & 0x01 ) == 0x01 )
                CurrentCRC8 ^= CRC8Polynom;
            if( ( CurrentCRC8 & 0x01 ) == 0x01 )
                CurrentCRC8 = ( CurrentCRC8 >> 1 ) + 0x80;
            else
                CurrentCRC8 >>= 1;

        }
    }

}
