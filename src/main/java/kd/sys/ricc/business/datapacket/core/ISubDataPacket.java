/*
 * Declares the contract for one kind of data: export it to a packet file, or import such a file,
 * both returning an outcome object.
 */
package kd.sys.ricc.business.datapacket.core;

import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 子数据包：把一类数据导出为数据包文件，或把数据包文件导入
 */
public interface ISubDataPacket {

    SdpOutputParams exportPacket(SdpInputParams sdpInputParams);

    SdpOutputParams importPacket(SdpInputParams sdpInputParams);
}
